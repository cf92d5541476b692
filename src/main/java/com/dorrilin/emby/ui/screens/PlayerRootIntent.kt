/*
 * Names the outcomes that player-root input handling can choose, from passing input through to
 * revealing controls and opening the episode shelf.
 */
package com.dorrilin.emby.ui.screens

internal enum class PlayerRootIntent {
    PASS_THROUGH,
    HIDE_CONTROLS_TO_ROOT,
    OPEN_EPISODE_SHELF,
    QUICK_ADJUST_SEEK_BAR,
    FOCUS_PRIMARY_CONTROL,
    REVEAL_AND_OPEN_EPISODE_SHELF,
    REVEAL_AND_TOGGLE_PLAYBACK,
    REVEAL_AND_FOCUS_PRIMARY_CONTROL,
    REVEAL_CONTROLS_ONLY,
    BUMP_CONTROLS_TIMEOUT
}
