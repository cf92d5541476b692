/*
 * A no-argument form of the seek bar's Enter behaviour: it commits the preview if the bar is
 * adjusting, and otherwise starts adjusting from posAbs.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

class ToggleSeekAdjustAction(
    private val seekBarAdjusting: MutableState<Boolean>,
    private val durAbs: Long,
    private val onSeekToAbs: (Long) -> Unit,
    private val seekBarPreviewMs: MutableState<Long?>,
    private val onUserInteraction: () -> Unit,
    private val posAbs: Long
) : () -> Unit {
    override fun invoke() {
        // seekBarAdjusting is read when the action runs, not when it is built.
        if (seekBarAdjusting.value) {
            commitSeekAdjustMode(durAbs, onSeekToAbs, seekBarPreviewMs, seekBarAdjusting)
        } else {
            enterSeekAdjustMode(durAbs, onUserInteraction, posAbs, seekBarAdjusting, seekBarPreviewMs)
        }
    }
}
