package com.dorrilin.emby.ui.screens

/**
 * Defines three anchors, BACK, PREV and NEXT, which carry no data.
 */
internal enum class TopSeekReturnAnchor {
    BACK,
    PREV,
    NEXT
}
