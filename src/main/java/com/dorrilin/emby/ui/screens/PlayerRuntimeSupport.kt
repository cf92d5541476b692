/*
 * Helpers for playback-position restore and for Emby playback reporting. The report functions
 * merge a PlayerTransportSnapshot with the item, media source and session ids from
 * PlaybackReportContext, then send the result through EmbyApi. Both restore loops clamp the target
 * with clampProgressRestoreTarget, seek, wait briefly and then accept the position through
 * isProgressRestoreCloseEnough. The ExoPlayer loop first waits for READY or BUFFERING. The VLC
 * loop first waits for hasVlcReloadBeenObserved and isVlcReadyForProgressRestore.
 * awaitVlcProgressRestoreUntilApplied keeps repeating timed VLC attempts until one succeeds or the
 * coroutine is cancelled.
 */
package com.dorrilin.emby.ui.screens

import androidx.media3.common.Player
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.VlcPlayerController
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal fun clampProgressRestoreTarget(
    targetMs: Long,
    durationMs: Long
): Long {
    // The bound stays 350 ms before the end, so the seek lands inside the media; an unknown
    // duration (zero) leaves the target unbounded. With target 100000 and duration 90000 the
    // result is 89650, and a target of -5 becomes 0.
    val upper = if (durationMs > 0L) {
        (durationMs - 350L).coerceAtLeast(0L)
    } else {
        Long.MAX_VALUE
    }
    return targetMs.coerceAtLeast(0L).coerceAtMost(upper)
}

internal fun isProgressRestoreCloseEnough(
    verifyMs: Long,
    targetMs: Long
): Boolean {
    // This accepts a position within 1.4 s of the target, or any position at most 1 s short of it,
    // including well past it. For a target of 60000, a position of 59200 or 90000 passes, but
    // 58500 fails.
    return abs(verifyMs - targetMs) <= 1_400L ||
        verifyMs >= (targetMs - 1_000L).coerceAtLeast(0L)
}

/**
 * The audio and subtitle stream indexes pass through unchanged alongside the ids taken from
 * context.
 */
internal suspend fun reportPlaybackStart(
    api: EmbyApi,
    snapshot: PlayerTransportSnapshot,
    context: PlaybackReportContext,
    audioStreamIndex: Int?,
    subtitleStreamIndex: Int?
) {
    api.reportPlaybackStart(
        snapshot.toPlaybackStartInfo(
            itemId = context.itemId,
            mediaSourceId = context.mediaSourceId,
            playSessionId = context.playSessionId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex
        )
    )
}

internal suspend fun reportPlaybackProgress(
    api: EmbyApi,
    snapshot: PlayerTransportSnapshot,
    context: PlaybackReportContext,
    event: ProgressEvent?,
    audioStreamIndex: Int?,
    subtitleStreamIndex: Int?
) {
    api.reportPlaybackProgress(
        snapshot.toPlaybackProgressInfo(
            itemId = context.itemId,
            mediaSourceId = context.mediaSourceId,
            playSessionId = context.playSessionId,
            event = event,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex
        )
    )
}

internal suspend fun reportPlaybackStop(
    api: EmbyApi,
    snapshot: PlayerTransportSnapshot,
    context: PlaybackReportContext,
    failed: Boolean
) {
    api.reportPlaybackStopped(
        snapshot.toPlaybackStopInfo(
            itemId = context.itemId,
            mediaSourceId = context.mediaSourceId,
            playSessionId = context.playSessionId,
            failed = failed
        )
    )
}

internal suspend fun awaitExoProgressRestore(
    player: Player,
    targetMs: Long,
    timeoutMs: Long = 7_000L
): Long? {
    // A non-positive target means there is nothing to restore, so the function returns null
    // without seeking.
    if (targetMs <= 0L) return null
    val deadlineAt = System.currentTimeMillis() + timeoutMs
    // The readiness wait and the seek loop share one deadline. Any exception while reading the
    // state counts as IDLE, so polling simply continues every 60 ms.
    while (coroutineContext.isActive && System.currentTimeMillis() < deadlineAt) {
        val playbackState = runCatching { player.playbackState }.getOrDefault(Player.STATE_IDLE)
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
            break
        }
        delay(60L)
    }
    var restoredAt = 0L
    while (coroutineContext.isActive && System.currentTimeMillis() < deadlineAt) {
        // An unreadable or negative duration becomes 0, which leaves the clamp without an upper
        // bound.
        val durationMs = runCatching { player.duration }.getOrNull()
        val safeTargetMs = clampProgressRestoreTarget(
            targetMs = targetMs,
            durationMs = durationMs?.coerceAtLeast(0L) ?: 0L
        )
        runCatching { player.seekTo(safeTargetMs) }
        restoredAt = safeTargetMs
        // The pause gives the seek time to take effect before verifying. A miss repeats the seek
        // until the deadline.
        delay(170L)
        val positionMs = runCatching { player.currentPosition }
            .getOrNull()
            ?.coerceAtLeast(0L)
            ?: 0L
        if (isProgressRestoreCloseEnough(positionMs, restoredAt)) {
            return restoredAt
        }
    }
    return null
}

internal suspend fun awaitVlcProgressRestore(
    player: VlcPlayerController,
    targetMs: Long,
    originMs: Long,
    timeoutMs: Long = 60_000L
): Long? {
    if (targetMs <= 0L) return null
    val deadlineAt = System.currentTimeMillis() + timeoutMs
    var restoredAt = 0L
    // With no earlier position there is nothing to move away from, so the reload counts as seen
    // immediately.
    var reloadObserved = originMs <= 0L
    while (coroutineContext.isActive && System.currentTimeMillis() < deadlineAt) {
        val currentMs = player.currentPositionMs().coerceAtLeast(0L)
        // Seeks are held back until the position shows the reload, so the old session's position
        // is never seeked.
        if (!reloadObserved) {
            reloadObserved = hasVlcReloadBeenObserved(
                originMs = originMs,
                positionMs = currentMs
            )
            if (!reloadObserved) {
                delay(90L)
                continue
            }
        }
        val durationMs = player.durationMs().coerceAtLeast(0L)
        val isPlaying = player.isPlaying()
        if (!isVlcReadyForProgressRestore(
                controllerReady = player.isProgressRestoreReady(),
                durationMs = durationMs,
                isPlaying = isPlaying
            )
        ) {
            delay(120L)
            continue
        }
        val safeTargetMs = clampProgressRestoreTarget(
            targetMs = targetMs,
            durationMs = durationMs
        )
        player.seekTo(safeTargetMs)
        restoredAt = safeTargetMs
        delay(220L)
        val verifyMs = player.currentPositionMs().coerceAtLeast(0L)
        val verifyDurationMs = player.durationMs().coerceAtLeast(0L)
        val verifyIsPlaying = player.isPlaying()
        // Readiness is checked again after the seek, because the controller can drop out of its
        // ready state during it.
        if (
            isVlcReadyForProgressRestore(
                controllerReady = player.isProgressRestoreReady(),
                durationMs = verifyDurationMs,
                isPlaying = verifyIsPlaying
            ) &&
            isProgressRestoreCloseEnough(verifyMs, restoredAt)
        ) {
            return restoredAt
        }
    }
    return null
}

internal suspend fun awaitVlcProgressRestoreUntilApplied(
    player: VlcPlayerController,
    targetMs: Long,
    originMs: Long,
    attemptTimeoutMs: Long = 15_000L,
    onWait: (Long, Long) -> Unit = { _, _ -> }
): Long? {
    if (targetMs <= 0L) return null
    // Each attempt gets a fresh deadline and again waits for the reload relative to originMs. The
    // loop ends only on success or cancellation, calling onWait with the target and origin after
    // each failed attempt.
    while (coroutineContext.isActive) {
        val restored = awaitVlcProgressRestore(
            player = player,
            targetMs = targetMs,
            originMs = originMs,
            timeoutMs = attemptTimeoutMs
        )
        if (restored != null) {
            return restored
        }
        if (!coroutineContext.isActive) {
            return null
        }
        onWait(targetMs, originMs)
    }
    return null
}

// A reload counts as observed once the position is back near the start
// or has dropped well below the position before the reload.
internal fun hasVlcReloadBeenObserved(
    originMs: Long,
    positionMs: Long
): Boolean {
    if (originMs <= 0L) return true
    return when {
        positionMs <= 1_500L -> true
        // With an origin of 60000, a position of 50000 counts as a reload because 52500 < 60000,
        // while 58000 does not. Origins of 5000 or less rely on the near-start check alone.
        originMs > 5_000L && positionMs + 2_500L < originMs -> true
        else -> false
    }
}

internal fun isVlcReadyForProgressRestore(
    controllerReady: Boolean,
    durationMs: Long,
    isPlaying: Boolean
): Boolean {
    // A known duration or active playback is needed in addition to the controller's own readiness
    // flag.
    return controllerReady && (durationMs > 0L || isPlaying)
}
