/*
 * Pure helpers for the player screen that turn raw playback state into display strings and clamped
 * numbers. Speed readings go through a resolve step that returns 0 for unsupported, idle,
 * unsampled or stale samples, and buildNetworkSpeedText then formats the result with
 * formatDataRateMbPerSecond. Seek helpers take a position from whichever engine is active, add a
 * delta and clamp the result into the valid range, where a non-positive duration means the length
 * is unknown. The title helpers join a play or pause label, an optional episode code and a title
 * with " · ". No state is shared, so the functions can be called in any order.
 */
package com.dorrilin.emby.ui.screens

import android.net.Uri
import com.dorrilin.emby.player.PlayerEngine
import java.util.Locale

internal fun buildPlayerLoadingTitle(phase: PlayerLoadingPhase): String = when (phase) {
    PlayerLoadingPhase.PREPARING -> "正在加载视频"
    PlayerLoadingPhase.BUFFERING -> "正在缓冲"
    PlayerLoadingPhase.SEEK_BUFFERING -> "加载中"
    PlayerLoadingPhase.IDLE -> "播放中"
}

internal fun buildPlayerSpeedText(
    telemetry: PlayerLoadingTelemetry,
    supportsNetworkSpeed: Boolean,
    prefix: String? = null
): String? = buildNetworkSpeedText(
    speedBytesPerSecond = telemetry.speedBytesPerSecond,
    supportsNetworkSpeed = supportsNetworkSpeed,
    prefix = prefix
)

internal fun buildNetworkSpeedText(
    speedBytesPerSecond: Long,
    supportsNetworkSpeed: Boolean,
    prefix: String? = null
): String? {
    // Returns null instead of text when speed is unsupported, so callers can hide the label.
    if (!supportsNetworkSpeed) return null
    val speedText = formatDataRateMbPerSecond(speedBytesPerSecond)
    // A null or whitespace-only prefix becomes empty and yields the bare rate, e.g. "  " with
    // 1_572_864 gives "1.50 MB/s".
    val normalizedPrefix = prefix
        ?.trim()
        .orEmpty()
    if (normalizedPrefix.isBlank()) return speedText
    return "$normalizedPrefix $speedText"
}

internal fun resolveDisplayedLoadingSpeedBytesPerSecond(
    supportsNetworkSpeed: Boolean,
    isLoadingActive: Boolean,
    bytesPerSecond: Long?,
    sampledAtMs: Long,
    nowMs: Long,
    staleAfterMs: Long
): Long {
    // Unlike resolveDisplayedNetworkSpeedBytesPerSecond, this also returns 0 whenever no loading
    // is in progress.
    if (!supportsNetworkSpeed || !isLoadingActive) return 0L
    // A sample time of zero, or one later than now, counts as no sample at all.
    if (sampledAtMs <= 0L || nowMs < sampledAtMs) return 0L
    // Example: sampled at 1000, now 4000, staleAfterMs 2000; the gap of 3000 exceeds 2000, so 0 is
    // returned.
    if (nowMs - sampledAtMs > staleAfterMs) return 0L
    // Null or negative rates are shown as 0.
    return bytesPerSecond?.coerceAtLeast(0L) ?: 0L
}

internal fun resolveDisplayedNetworkSpeedBytesPerSecond(
    supportsNetworkSpeed: Boolean,
    bytesPerSecond: Long?,
    sampledAtMs: Long,
    nowMs: Long,
    staleAfterMs: Long
): Long {
    if (!supportsNetworkSpeed) return 0L
    if (sampledAtMs <= 0L || nowMs < sampledAtMs) return 0L
    if (nowMs - sampledAtMs > staleAfterMs) return 0L
    return bytesPerSecond?.coerceAtLeast(0L) ?: 0L
}

internal fun formatDataRateMbPerSecond(bytesPerSecond: Long): String {
    // Uses binary megabytes, so 1_572_864 bytes/s becomes 1.50; Locale.US keeps the decimal
    // separator a dot.
    val mbPerSecond = bytesPerSecond.coerceAtLeast(0L).toDouble() / (1024.0 * 1024.0)
    return String.format(Locale.US, "%.2f MB/s", mbPerSecond)
}

internal fun isRemotePlaybackUrl(url: String): Boolean {
    val scheme = Uri.parse(url.trim()).scheme?.lowercase(Locale.US)
    return scheme == "http" || scheme == "https"
}

internal fun snapshotCurrentPositionMs(
    engine: PlayerEngine,
    exoPlayerPositionMs: Long?,
    exoPositionMs: Long,
    vlcPlayerPositionMs: Long?,
    vlcPositionMs: Long
): Long {
    return when (engine) {
        // A live player position takes priority over the fallback value, and negative values clamp
        // to 0.
        PlayerEngine.EXO -> (exoPlayerPositionMs ?: exoPositionMs).coerceAtLeast(0L)
        PlayerEngine.VLC -> (vlcPlayerPositionMs ?: vlcPositionMs).coerceAtLeast(0L)
    }
}

internal fun effectiveSeekTargetMs(currentMs: Long, deltaMs: Long, durationMs: Long): Long {
    // The current position is clamped before the delta is added, so 3000 plus -10000 still lands
    // at 0.
    return clampSeekTargetMs(
        targetMs = currentMs.coerceAtLeast(0L) + deltaMs,
        durationMs = durationMs
    )
}

internal fun clampSeekTargetMs(targetMs: Long, durationMs: Long): Long {
    val normalizedTarget = targetMs.coerceAtLeast(0L)
    // A duration of zero or less means unknown length, so only the lower bound is enforced.
    return if (durationMs > 0L) normalizedTarget.coerceAtMost(durationMs) else normalizedTarget
}

/**
 * Takes 1/120 of the duration, bounded to 5 to 60 seconds: 1_800_000 ms gives 15_000, 300_000 ms
 * gives 2_500 and rises to 5_000, and 0 gives 5_000.
 */
internal fun seekStepMsForDuration(durationMs: Long): Long = (durationMs / 120L).coerceIn(
    minimumValue = 5_000L,
    maximumValue = 60_000L
)

internal fun shownSeekPositionMs(
    seekBarAdjusting: Boolean,
    seekBarPreviewMs: Long?,
    positionMs: Long,
    durationMs: Long
): Long {
    // While dragging, the preview is shown and clamped to the duration; if the duration is not
    // positive the range is 0..0.
    return if (seekBarAdjusting) {
        (seekBarPreviewMs ?: positionMs).coerceIn(0L, durationMs.coerceAtLeast(0L))
    } else {
        positionMs.coerceAtLeast(0L)
    }
}

internal fun buildPlayerTitleLine(
    isPlayingNow: Boolean,
    titleText: String?,
    episodeCodeText: String? = null,
    episodeTitleText: String? = null
): String {
    // Blank parts become null and are treated as absent.
    val resolvedEpisodeCode = episodeCodeText?.trim()?.ifBlank { null }
    val resolvedEpisodeTitle = episodeTitleText?.trim()?.ifBlank { null }
    val resolvedTitleText = titleText?.trim()?.ifBlank { null }
    return buildString {
        append(if (isPlayingNow) "播放中" else "暂停")
        if (!resolvedEpisodeCode.isNullOrBlank()) {
            append(" · ")
            append(resolvedEpisodeCode)
            // Prefers the episode title and drops a suffix that only repeats the code, e.g. "播放中 ·
            // S01E02 · Pilot".
            val titleSuffix = resolvedEpisodeTitle ?: resolvedTitleText
            if (!titleSuffix.isNullOrBlank() && !titleSuffix.equals(resolvedEpisodeCode, ignoreCase = true)) {
                append(" · ")
                append(titleSuffix)
            }
        } else if (!resolvedTitleText.isNullOrBlank()) {
            append(" · ")
            append(resolvedTitleText)
        }
    }
}

internal fun formatPlaybackEpisodeCode(seasonNumber: Int?, episodeNumber: Int?): String? {
    // A missing or non-positive number gives no code; season 1, episode 2 gives "S01E02".
    val normalizedSeason = seasonNumber?.takeIf { it > 0 } ?: return null
    val normalizedEpisode = episodeNumber?.takeIf { it > 0 } ?: return null
    return String.format(Locale.US, "S%02dE%02d", normalizedSeason, normalizedEpisode)
}

internal fun parseRemoteSeekTargetMs(arg: String?): Long? {
    // A null or non-numeric argument gives null, and a negative value clamps to 0.
    val rawMs = arg?.trim()?.toLongOrNull() ?: return null
    return rawMs.coerceAtLeast(0L)
}
