/*
 * Handles key presses on the seek bar, which has two modes switched by the shared seekBarAdjusting
 * state. Media keys go to handleMediaPlaybackKey first. When the bar is not adjusting, Enter
 * starts adjust mode and left/right seek the player directly. While adjusting, left/right step a
 * preview, Enter commits it and Back cancels it. posAbs and durAbs are values fixed when the
 * handler is built.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeekBarKeyHandler(
    private val seekStepMs: Long,
    private val onSeekBy: (Long) -> Unit,
    private val onUserInteraction: () -> Unit,
    private val onTogglePlayPause: (wasPlaying: Boolean) -> Unit,
    private val isPlayingNow: Boolean,
    private val seekBarAdjusting: MutableState<Boolean>,
    private val seekBarPreviewMs: MutableState<Long?>,
    private val durAbs: Long,
    private val onSeekToAbs: (Long) -> Unit,
    private val posAbs: Long
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled; repeats and key-up return false.
        if (event.type != KeyEventType.KeyDown) return false
        // Media keys are handled before the seek keys and consume the event.
        if (handleMediaPlaybackKey(onUserInteraction, onTogglePlayPause, isPlayingNow, event.key)) return true
        return when (event.key) {
            // Back is consumed only when it cancels adjust mode. Otherwise it returns false, so
            // normal back handling proceeds.
            Key.Back, Key.Escape -> {
                if (seekBarAdjusting.value) {
                    cancelSeekAdjustMode(seekBarAdjusting, seekBarPreviewMs)
                    true
                } else {
                    false
                }
            }
            // Enter is always consumed: it commits the preview if the bar is adjusting, otherwise
            // it starts adjusting from posAbs.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (seekBarAdjusting.value) {
                    commitSeekAdjustMode(durAbs, onSeekToAbs, seekBarPreviewMs, seekBarAdjusting)
                } else {
                    enterSeekAdjustMode(durAbs, onUserInteraction, posAbs, seekBarAdjusting, seekBarPreviewMs)
                }
                true
            }
            // Outside adjust mode, left/right seek the player directly by 10 seconds.
            Key.DirectionLeft -> {
                // In adjust mode, only the preview moves, by seekStepMs. For example, a step of
                // 5000 passes -5000 here and +5000 on Right.
                if (seekBarAdjusting.value) {
                    stepSeekPreview(durAbs, posAbs, onUserInteraction, seekBarPreviewMs, -seekStepMs)
                } else {
                    onSeekBy(-10_000L)
                }
                true
            }
            Key.DirectionRight -> {
                if (seekBarAdjusting.value) {
                    stepSeekPreview(durAbs, posAbs, onUserInteraction, seekBarPreviewMs, seekStepMs)
                } else {
                    onSeekBy(10_000L)
                }
                true
            }
            else -> false
        }
    }
}
