/*
 * Copies the focus state into seekBarFocused.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SeekBarFocusListener(
    private val seekBarFocused: MutableState<Boolean>,
    private val seekBarAdjusting: MutableState<Boolean>,
    private val seekBarPreviewMs: MutableState<Long?>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        seekBarFocused.value = state.hasFocus
        // If focus leaves while the bar is in adjust mode, the adjust mode is cancelled, so the
        // pending preview is not left behind.
        if (!state.hasFocus && seekBarAdjusting.value) {
            cancelSeekAdjustMode(seekBarAdjusting, seekBarPreviewMs)
        }
    }
}
