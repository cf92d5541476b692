/*
 * Passes the isPlayingNow value captured at construction to onTogglePlayPause; later playback
 * changes are not seen.
 */
package com.dorrilin.emby.ui.screens

import kotlin.jvm.internal.Lambda

internal class TogglePlayPauseAction(
    private val onTogglePlayPause: (Boolean) -> Unit,
    private val isPlayingNow: Boolean,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        onTogglePlayPause(isPlayingNow)
    }
}
