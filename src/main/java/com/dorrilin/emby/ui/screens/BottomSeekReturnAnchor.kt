/*
 * Lists ten anchor constants, REWIND through RETRY, in declaration order.
 */
package com.dorrilin.emby.ui.screens

internal enum class BottomSeekReturnAnchor {
    REWIND,
    PLAY,
    FORWARD,
    SUBTITLE,
    AUDIO,
    VERSION,
    DANMAKU,
    SETTINGS,
    EPISODES,
    RETRY
}
