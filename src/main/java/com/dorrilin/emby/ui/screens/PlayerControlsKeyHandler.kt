/*
 * Hands key-down events to handleMediaPlaybackKey, together with the two callbacks and the
 * isPlayingNow flag captured at construction.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlin.jvm.internal.Lambda

internal class PlayerControlsKeyHandler(
    private val onUserInteraction: () -> Unit,
    private val onTogglePlayPause: (Boolean) -> Unit,
    private val isPlayingNow: Boolean,
) : Lambda<Boolean>(1), (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false without calling anything, so only presses
        // reach the media handler.
        if (event.type != KeyEventType.KeyDown) return false
        // Its Boolean result is returned unchanged as this handler's result.
        return handleMediaPlaybackKey(
            onUserInteraction,
            onTogglePlayPause,
            isPlayingNow,
            event.key,
        )
    }
}
