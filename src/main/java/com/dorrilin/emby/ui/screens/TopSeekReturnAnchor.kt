package com.dorrilin.emby.ui.screens

/**
 * Private, so it can only be referenced within this file.
 */
private enum class TopSeekReturnAnchor {
    BACK,
    PREV,
    NEXT
}
