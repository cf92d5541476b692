/*
 * Holds an immutable snapshot of both player engines' transport state and turns it into playback
 * start, progress and stop reports. Each accessor reads the field of whichever engine is active
 * and clamps negative values to zero. Positions go to the reports as 100 ns ticks. Duration
 * prefers the server runtime over the engine's own value.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.PlayMethod
import com.dorrilin.emby.emby.PlaybackProgressInfo
import com.dorrilin.emby.emby.PlaybackStartInfo
import com.dorrilin.emby.emby.PlaybackStopInfo
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine

/**
 * Fields for both engines sit side by side, but only those matching engine are read; exoSeekable
 * affects only EXO.
 */
internal data class PlayerTransportSnapshot(
    val engine: PlayerEngine,
    val exoPositionMs: Long = 0L,
    val vlcPositionMs: Long = 0L,
    val exoDurationMs: Long = 0L,
    val vlcDurationMs: Long = 0L,
    val exoBufferedMs: Long = 0L,
    val vlcBufferedMs: Long = 0L,
    val exoIsPlaying: Boolean = false,
    val vlcIsPlaying: Boolean = false,
    val exoSeekable: Boolean = true,
    val pendingSeekMs: Long = 0L,
    val runTimeTicks: Long? = null,
) {
    fun reportedPositionMs(): Long = (when (engine) {
        PlayerEngine.EXO -> exoPositionMs
        PlayerEngine.VLC -> vlcPositionMs
    }).coerceAtLeast(0L)

    /**
     * A positive pending seek wins only if it is ahead: reported 5,000 with pending 60,000 shows
     * 60,000, while pending 2,000 still shows 5,000.
     */
    fun visiblePositionMs(): Long {
        val reported = reportedPositionMs()
        val pendingSeek = pendingSeekMs.coerceAtLeast(0L)
        return if (pendingSeek > 0L) maxOf(reported, pendingSeek) else reported
    }

    fun durationMs(): Long {
        // Server runtime is in 100 ns ticks (10,000 per millisecond)
        val knownRuntime = runTimeTicks?.div(10_000L) ?: 0L
        val engineDuration = (when (engine) {
            PlayerEngine.EXO -> exoDurationMs
            PlayerEngine.VLC -> vlcDurationMs
        }).coerceAtLeast(0L)
        // Example: runTimeTicks 72,000,000,000 gives 7,200,000 ms, used even if the engine reports
        // 7,150,000; null or non-positive ticks fall back to the engine duration.
        return if (knownRuntime > 0L) knownRuntime else engineDuration
    }

    fun bufferedMs(): Long = (when (engine) {
        PlayerEngine.EXO -> exoBufferedMs
        PlayerEngine.VLC -> vlcBufferedMs
    }).coerceAtLeast(0L)

    fun isPlayingNow(): Boolean = when (engine) {
        PlayerEngine.EXO -> exoIsPlaying
        PlayerEngine.VLC -> vlcIsPlaying
    }

    fun isPausedNow(): Boolean = !isPlayingNow()

    /**
     * VLC is always reported as seekable.
     */
    fun canSeekNow(): Boolean = when (engine) {
        PlayerEngine.EXO -> exoSeekable
        PlayerEngine.VLC -> true
    }

    /**
     * Built from the reported position, not visiblePositionMs, so a pending seek target never
     * reaches the server; 1,500 ms becomes 15,000,000 ticks.
     */
    fun positionTicks(): Long = (reportedPositionMs() * 10_000L).coerceAtLeast(0L)

    /**
     * Constant for both engines.
     */
    fun playMethod(): PlayMethod = PlayMethod.DirectStream

    fun toPlaybackStartInfo(
        itemId: String,
        mediaSourceId: String,
        playSessionId: String,
        audioStreamIndex: Int?,
        subtitleStreamIndex: Int?,
    ): PlaybackStartInfo = PlaybackStartInfo(
        itemId = itemId,
        mediaSourceId = mediaSourceId,
        playSessionId = playSessionId,
        positionTicks = positionTicks(),
        canSeek = canSeekNow(),
        isPaused = isPausedNow(),
        playMethod = playMethod(),
        audioStreamIndex = audioStreamIndex,
        subtitleStreamIndex = subtitleStreamIndex,
    )

    fun toPlaybackProgressInfo(
        itemId: String,
        mediaSourceId: String,
        playSessionId: String,
        event: ProgressEvent?,
        audioStreamIndex: Int?,
        subtitleStreamIndex: Int?,
    ): PlaybackProgressInfo = PlaybackProgressInfo(
        itemId = itemId,
        mediaSourceId = mediaSourceId,
        playSessionId = playSessionId,
        positionTicks = positionTicks(),
        canSeek = canSeekNow(),
        isPaused = isPausedNow(),
        playMethod = playMethod(),
        eventName = event,
        audioStreamIndex = audioStreamIndex,
        subtitleStreamIndex = subtitleStreamIndex,
    )

    /**
     * Unlike start and progress reports, the stop report carries no pause, seek or stream-index
     * state.
     */
    fun toPlaybackStopInfo(
        itemId: String,
        mediaSourceId: String,
        playSessionId: String,
        failed: Boolean,
    ): PlaybackStopInfo = PlaybackStopInfo(
        itemId = itemId,
        mediaSourceId = mediaSourceId,
        playSessionId = playSessionId,
        positionTicks = positionTicks(),
        failed = failed,
    )
}
