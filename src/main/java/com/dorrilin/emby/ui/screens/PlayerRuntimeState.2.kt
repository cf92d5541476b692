package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.common.Player

internal fun resolveExoLoadingPhase(
    hasPlayerError: Boolean,
    hasPlayer: Boolean,
    renderedFirstFrame: Boolean,
    playbackState: Int,
    isLoading: Boolean,
    isPlaying: Boolean,
    playWhenReady: Boolean,
    lastSeekIssuedAtMs: Long,
    hasInteractivePendingSeek: Boolean,
    nowMs: Long
): PlayerLoadingPhase {
    // An error or a missing player always reports IDLE, before any frame or buffering check.
    if (hasPlayerError || !hasPlayer) return PlayerLoadingPhase.IDLE

    // Until the first frame renders, anything short of ENDED shows PREPARING, even while
    // BUFFERING.
    val isSwitchingSource = !renderedFirstFrame && playbackState != Player.STATE_ENDED
    if (isSwitchingSource) {
        return PlayerLoadingPhase.PREPARING
    }

    // After the first frame, loading with playWhenReady set but not playing counts as buffering
    // even in STATE_READY.
    val isDecodeStallBuffering = renderedFirstFrame &&
        isLoading &&
        playWhenReady &&
        !isPlaying &&
        playbackState != Player.STATE_IDLE &&
        playbackState != Player.STATE_ENDED

    val showLoading = playbackState == Player.STATE_BUFFERING || isDecodeStallBuffering
    if (!showLoading) {
        return PlayerLoadingPhase.IDLE
    }

    // A seek issued at 10,000 ms still counts at 12,800 ms (2,800 ms window); a pending
    // interactive seek counts regardless of age.
    val shouldShowSeekBuffering =
        nowMs - lastSeekIssuedAtMs <= SEEK_BUFFERING_WINDOW_MS || hasInteractivePendingSeek
    return if (shouldShowSeekBuffering) {
        PlayerLoadingPhase.SEEK_BUFFERING
    } else {
        PlayerLoadingPhase.BUFFERING
    }
}

const val INTERACTIVE_PENDING_SEEK_ORIGIN_MS: Long = Long.MIN_VALUE

@Composable
internal fun rememberPlayerRuntimeState(
    playingItemId: String,
    initialPositionMs: Long
): PlayerRuntimeState {
    // Keyed on playingItemId only, so a new initialPositionMs for the same item is ignored.
    return remember(playingItemId) {
        PlayerRuntimeState(initialPositionMs = initialPositionMs)
    }
}

private const val SPEED_SMOOTHING_WEIGHT = 0.28f

private const val SPEED_SAMPLE_STALE_MS = 2_400L

private const val SEEK_BUFFERING_WINDOW_MS = 2_800L

private const val INTERACTIVE_PENDING_SEEK_TIMEOUT_MS = 4_000L

private const val INTERACTIVE_PENDING_SEEK_TOLERANCE_MS = 1_400L
