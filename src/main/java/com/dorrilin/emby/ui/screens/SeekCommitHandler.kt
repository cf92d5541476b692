/*
 * Ends adjust mode and then seeks to the target.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class SeekCommitHandler(
    private val onSeekToAbs: (Long) -> Unit,
    private val seekBarAdjusting: MutableState<Boolean>,
    private val seekBarPreviewMs: MutableState<Long?>
) : (Long) -> Unit {
    override fun invoke(targetMs: Long) {
        // The flag and preview are cleared before onSeekToAbs runs, so the seek callback already
        // sees the bar out of adjust mode.
        seekBarAdjusting.value = false
        seekBarPreviewMs.value = null
        onSeekToAbs(targetMs)
    }
}
