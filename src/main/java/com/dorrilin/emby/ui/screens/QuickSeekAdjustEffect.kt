/*
 * Handles a pending quick seek request. When the overlay is visible and the duration is known, it
 * closes the episode shelf and enters seek-adjust mode from the current position. It then focuses
 * the seek bar and moves the preview one step forward or backward. Finally it consumes the request
 * by its nonce.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun quickSeekAdjustEffect(
    quickSeekRequest: SeekBarQuickAdjustRequest?,
    model: PlayerControlsOverlayModel,
    durAbs: Long,
    onUserInteraction: () -> Unit,
    onShowEpisodeShelfChange: (Boolean) -> Unit,
    seekStepMs: Long,
    onConsumeQuickSeekRequest: (Int) -> Unit,
    posAbs: Long,
    seekBarAdjusting: MutableState<Boolean>,
    seekBarPreviewMs: MutableState<Long?>,
    seekBarFocus: FocusRequester,
) {
    val request = quickSeekRequest ?: return
    // Returns before onConsumeQuickSeekRequest when the overlay is hidden or the duration is zero
    // or negative, so the request is not consumed here.
    if (!model.visible || durAbs <= 0L) return
    onUserInteraction()
    onShowEpisodeShelfChange(false)
    PlayerControlsOverlayHelpers.enterSeekAdjustMode(
        durAbs = durAbs,
        onUserInteraction = onUserInteraction,
        posAbs = posAbs,
        seekBarAdjusting = seekBarAdjusting,
        seekBarPreviewMs = seekBarPreviewMs,
    )
    // delay is cancellable. If the calling coroutine is cancelled here, the focus, step and
    // consume steps are skipped.
    delay(32)
    runCatching { seekBarFocus.requestFocus() }
    // Backward requests negate the step. With seekStepMs of 10000, backward passes -10000 and
    // forward passes 10000.
    PlayerControlsOverlayHelpers.stepSeekPreview(
        durAbs = durAbs,
        posAbs = posAbs,
        onUserInteraction = onUserInteraction,
        seekBarPreviewMs = seekBarPreviewMs,
        deltaMs = if (request.direction == SeekBarQuickAdjustDirection.BACKWARD) -seekStepMs else seekStepMs,
    )
    onConsumeQuickSeekRequest(request.nonce)
}
