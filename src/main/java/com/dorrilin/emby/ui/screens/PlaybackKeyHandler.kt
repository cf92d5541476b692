/*
 * Handles media playback keys through handleMediaPlaybackKey. Its result decides whether the event
 * is consumed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class PlaybackKeyHandler(
    private val onUserInteraction: () -> Unit,
    private val onTogglePlayPause: (wasPlaying: Boolean) -> Unit,
    private val isPlayingNow: Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they pass on to other handlers.
        if (event.type != KeyEventType.KeyDown) { return false }
        // isPlayingNow is fixed when the handler is built, so a handler built earlier keeps
        // passing that earlier value.
        return handleMediaPlaybackKey(onUserInteraction, onTogglePlayPause, isPlayingNow, event.key)
    }
}
