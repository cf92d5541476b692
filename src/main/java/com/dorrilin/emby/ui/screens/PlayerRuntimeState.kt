/*
 * Holds Compose-observable playback state for two engines, a media3 Player and a
 * VlcPlayerController, so UI code can read position, duration, buffering and loading phase from
 * whichever engine is active. Engine callbacks push data in through the on* methods. Readers pull
 * it back out through snapshotCurrentPositionMs, transportSnapshot, loadingTelemetry and
 * networkSpeedBytesPerSecond. A pending seek target, seeded from the start position, is shared by
 * both engines. armInteractivePendingSeek marks that target as user-driven, which freezes the VLC
 * position until VLC reports the target or four seconds pass. Attaching, detaching or stopping an
 * engine resets that engine's loading and speed fields, and rememberPlayerRuntimeState keeps one
 * instance per playing item id.
 */
package com.dorrilin.emby.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.VlcPlayerController
import kotlin.math.abs
import kotlin.math.roundToLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The initial pending seek is clamped to zero and stored as both target and origin. A fresh
 * instance therefore starts with a pending seek that is not interactive.
 */
class PlayerRuntimeState(
    initialPendingSeekMs: Long
) {
    var playerError by mutableStateOf<String?>(null)
        private set

    var exoPlayer by mutableStateOf<Player?>(null)
        private set
    var exoPositionMs by mutableStateOf(0L)
        private set
    var exoDurationMs by mutableStateOf(0L)
        private set
    var exoBufferedMs by mutableStateOf(0L)
        private set
    var exoIsPlaying by mutableStateOf(false)
        private set
    var exoPlaybackState by mutableIntStateOf(Player.STATE_IDLE)
        private set
    private var exoPlayWhenReady by mutableStateOf(false)
    var exoIsLoading by mutableStateOf(false)
        private set
    var exoRenderedFirstFrame by mutableStateOf(false)
        private set
    /**
     * Smoothed speed in bytes per second. It stays null until the first non-null sample arrives.
     */
    private var exoSpeedBytesPerSecond by mutableStateOf<Long?>(null)
    /**
     * Clock reading of the last non-null speed sample. It is handed to the display helpers with a
     * 2.4 s staleness limit.
     */
    private var exoLastSpeedSampleAtMs by mutableStateOf(0L)
    /**
     * Clock reading of the latest Exo seek. Buffering within 2.8 s of it is reported as
     * SEEK_BUFFERING.
     */
    private var exoLastSeekIssuedAtMs by mutableStateOf(0L)

    var vlcPlayer by mutableStateOf<VlcPlayerController?>(null)
        private set
    var vlcPositionMs by mutableStateOf(0L)
        private set
    var vlcDurationMs by mutableStateOf(0L)
        private set
    var vlcBufferedMs by mutableStateOf(0L)
        private set
    var vlcIsPlaying by mutableStateOf(false)
        private set
    var vlcRenderedFirstFrame by mutableStateOf(false)
        private set
    /**
     * Set when a controller attaches or onVlcPreparing runs, and cleared by the first rendered
     * frame. While it is set and no frame has rendered, the VLC phase is PREPARING.
     */
    private var vlcPreparing by mutableStateOf(false)
    private var vlcIsBuffering by mutableStateOf(false)
    private var vlcSpeedBytesPerSecond by mutableStateOf<Long?>(null)
    private var vlcLastSpeedSampleAtMs by mutableStateOf(0L)
    private var vlcLastSeekIssuedAtMs by mutableStateOf(0L)

    var pendingSeekMs by mutableStateOf(initialPendingSeekMs.coerceAtLeast(0L))
        private set
    /**
     * Equals pendingSeekMs for restore-style seeks. It holds Long.MIN_VALUE while a user seek is
     * armed.
     */
    var pendingSeekOriginMs by mutableStateOf(initialPendingSeekMs.coerceAtLeast(0L))
        private set
    /**
     * Clock reading taken when a user seek was armed, or 0 when none is armed. It drives the 4000
     * ms timeout in onVlcProgress.
     */
    private var interactivePendingSeekStartedAtMs by mutableStateOf(0L)

    /**
     * The new player's flags are read inside runCatching, so a getter that throws falls back to
     * idle defaults instead of propagating. Per-source fields such as first frame, buffer, seek
     * time and speed start over. Position and duration keep their old values until the next
     * progress callback.
     */
    fun onExoPlayerChanged(player: Player?) {
        exoPlayer = player
        if (player == null) {
            clearExoLoadingState()
        } else {
            exoPlaybackState = player.runCatching { playbackState }.getOrDefault(Player.STATE_IDLE)
            exoPlayWhenReady = player.runCatching { playWhenReady }.getOrDefault(false)
            exoIsLoading = player.runCatching { isLoading }.getOrDefault(false)
            exoIsPlaying = player.runCatching { isPlaying }.getOrDefault(false)
            exoRenderedFirstFrame = false
            exoBufferedMs = 0L
            exoLastSeekIssuedAtMs = 0L
            exoSpeedBytesPerSecond = null
            exoLastSpeedSampleAtMs = 0L
        }
    }

    /**
     * A newly attached VLC controller counts as preparing and buffering until its own callbacks
     * say otherwise. loadingTelemetry therefore reports PREPARING at once.
     */
    fun onVlcPlayerChanged(player: VlcPlayerController?) {
        vlcPlayer = player
        if (player == null) {
            clearVlcLoadingState()
        } else {
            vlcPreparing = true
            vlcRenderedFirstFrame = false
            vlcIsBuffering = true
            vlcIsPlaying = false
            vlcBufferedMs = 0L
            vlcLastSeekIssuedAtMs = 0L
            vlcSpeedBytesPerSecond = null
            vlcLastSpeedSampleAtMs = 0L
        }
    }

    /**
     * Stores the values unclamped; loadingTelemetry clamps the buffered amount when reading it.
     */
    fun onExoProgress(positionMs: Long, durationMs: Long, bufferedMs: Long, isPlaying: Boolean) {
        exoPositionMs = positionMs
        exoDurationMs = durationMs
        exoBufferedMs = bufferedMs
        exoIsPlaying = isPlaying
    }

    /**
     * Duration, buffer and playing flag always update, but position is held back while an armed
     * user seek is unresolved. Example: with a target of 60000, a report of 58700 is within 1400
     * ms, so the seek is consumed and 58700 is shown. A report of 30000 is dropped until 4000 ms
     * after arming, then accepted with a warning.
     */
    fun onVlcProgress(positionMs: Long, durationMs: Long, bufferedMs: Long, isPlaying: Boolean) {
        vlcDurationMs = durationMs
        vlcBufferedMs = bufferedMs.coerceAtLeast(0L)
        vlcIsPlaying = isPlaying
        if (hasInteractivePendingSeek()) {
            val targetMs = pendingSeekMs.coerceAtLeast(0L)
            val reachedTarget = abs(positionMs - targetMs) <= 1400L
            // A start time of 0 never times out, so the seek stays pending until VLC reports a
            // position near the target.
            val timedOut = interactivePendingSeekStartedAtMs > 0L &&
                SystemClock.elapsedRealtime() - interactivePendingSeekStartedAtMs >= 4000L
            // Keep the reported position frozen until VLC reaches the seek target or the wait times out
            if (!reachedTarget && !timedOut) return
            if (timedOut && !reachedTarget) {
                AppLog.w(
                    "Player",
                    "VLC 手动 seek 等待超时: targetMs=$targetMs reportedMs=$positionMs"
                )
            }
            // Returns the target to 0 and drops the interactive mark, so later progress reports
            // pass straight through.
            consumePendingSeek()
        }
        vlcPositionMs = positionMs
    }

    fun onExoPlaybackStateChanged(
        playbackState: Int,
        isLoading: Boolean,
        isPlaying: Boolean,
        playWhenReady: Boolean
    ) {
        exoPlaybackState = playbackState
        exoIsLoading = isLoading
        exoIsPlaying = isPlaying
        exoPlayWhenReady = playWhenReady
    }

    fun onExoRenderedFirstFrame() {
        exoRenderedFirstFrame = true
    }

    /**
     * Negative samples are clamped to 0. A null sample leaves both the smoothed value and its
     * timestamp unchanged, so the timestamp keeps ageing toward the staleness limit.
     */
    fun onExoSpeedSample(bytesPerSecond: Long?) {
        val sanitizedSample = sanitizeSpeedSample(bytesPerSecond)
        exoSpeedBytesPerSecond = smoothSpeedSample(exoSpeedBytesPerSecond, sanitizedSample)
        if (sanitizedSample != null) {
            exoLastSpeedSampleAtMs = SystemClock.elapsedRealtime()
        }
    }

    fun onVlcPreparing() {
        vlcPreparing = true
        vlcIsBuffering = true
        vlcRenderedFirstFrame = false
        vlcBufferedMs = 0L
    }

    /**
     * The buffered amount is zeroed whenever VLC reports that buffering has ended.
     */
    fun onVlcBufferingChanged(isBuffering: Boolean) {
        vlcIsBuffering = isBuffering
        if (!isBuffering) {
            vlcBufferedMs = 0L
        }
    }

    /**
     * The first frame ends the preparing phase. The buffer readout is zeroed only when VLC is not
     * also buffering.
     */
    fun onVlcRenderedFirstFrame() {
        vlcRenderedFirstFrame = true
        vlcPreparing = false
        if (!vlcIsBuffering) {
            vlcBufferedMs = 0L
        }
    }

    fun onVlcSpeedSample(bytesPerSecond: Long?) {
        val sanitizedSample = sanitizeSpeedSample(bytesPerSecond)
        vlcSpeedBytesPerSecond = smoothSpeedSample(vlcSpeedBytesPerSecond, sanitizedSample)
        if (sanitizedSample != null) {
            vlcLastSpeedSampleAtMs = SystemClock.elapsedRealtime()
        }
    }

    fun updatePlayerError(message: String?) {
        playerError = message
    }

    fun clearPlayerError() {
        playerError = null
    }

    /**
     * Sets a pending seek that is not interactive: target and origin are equal, clamped to zero,
     * and the interactive timer is cleared. Example: resetPendingSeek(-500) stores 0 in both
     * fields.
     */
    fun resetPendingSeek(targetMs: Long = 0L) {
        val normalizedTargetMs = targetMs.coerceAtLeast(0L)
        pendingSeekMs = normalizedTargetMs
        pendingSeekOriginMs = normalizedTargetMs
        interactivePendingSeekStartedAtMs = 0L
    }

    /**
     * Consuming leaves the same state as resetPendingSeek(): target 0 with no interactive mark.
     */
    fun consumePendingSeek() {
        resetPendingSeek()
    }

    /**
     * Marks a user seek with the origin sentinel and stamps the interactive start time and
     * vlcLastSeekIssuedAtMs with one clock reading, so VLC buffering right after it reports
     * SEEK_BUFFERING. The Exo seek time is set only by markSeekIssued.
     */
    fun armInteractivePendingSeek(targetMs: Long) {
        pendingSeekMs = targetMs.coerceAtLeast(0L)
        pendingSeekOriginMs = Long.MIN_VALUE
        interactivePendingSeekStartedAtMs = SystemClock.elapsedRealtime()
        vlcLastSeekIssuedAtMs = interactivePendingSeekStartedAtMs
    }

    /**
     * Records the seek time used by the seek-buffering windows in loadingTelemetry for the chosen
     * engine.
     */
    fun markSeekIssued(engine: PlayerEngine) {
        val now = SystemClock.elapsedRealtime()
        when (engine) {
            PlayerEngine.EXO -> exoLastSeekIssuedAtMs = now
            PlayerEngine.VLC -> vlcLastSeekIssuedAtMs = now
        }
    }

    /**
     * For VLC, an armed user seek returns its target rather than any engine position, so a capture
     * taken mid-seek yields the requested spot. Otherwise it delegates to the top-level overload,
     * passing live player positions alongside the last reported values.
     */
    fun snapshotCurrentPositionMs(engine: PlayerEngine): Long {
        return when (engine) {
            PlayerEngine.EXO -> snapshotCurrentPositionMs(
                engine = engine,
                exoPlayerPositionMs = exoPlayer?.currentPosition,
                exoPositionMs = exoPositionMs,
                vlcPlayerPositionMs = vlcPlayer?.currentPositionMs(),
                vlcPositionMs = vlcPositionMs
            )
            PlayerEngine.VLC -> {
                if (hasInteractivePendingSeek()) {
                    pendingSeekMs.coerceAtLeast(0L)
                } else {
                    snapshotCurrentPositionMs(
                        engine = engine,
                        exoPlayerPositionMs = exoPlayer?.currentPosition,
                        exoPositionMs = exoPositionMs,
                        vlcPlayerPositionMs = vlcPlayer?.currentPositionMs(),
                        vlcPositionMs = vlcPositionMs
                    )
                }
            }
        }
    }

    /**
     * Reads through transportSnapshot, so it sees the same fields and runTimeTicks as every other
     * snapshot reader.
     */
    fun durationMs(engine: PlayerEngine, runTimeTicks: Long?): Long {
        return transportSnapshot(engine, runTimeTicks).durationMs()
    }

    fun isPlaying(engine: PlayerEngine): Boolean {
        return when (engine) {
            PlayerEngine.EXO -> exoIsPlaying
            PlayerEngine.VLC -> vlcIsPlaying
        }
    }

    /**
     * Phase and displayed speed share one clock reading. The speed is passed with a 2.4 s
     * staleness limit and an active flag that is false whenever the phase is IDLE. The buffered
     * amount is clamped to zero.
     */
    fun loadingTelemetry(
        engine: PlayerEngine,
        supportsNetworkSpeed: Boolean
    ): PlayerLoadingTelemetry {
        val nowRealtimeMs = SystemClock.elapsedRealtime()
        return when (engine) {
            PlayerEngine.EXO -> {
                val phase = resolveExoLoadingPhase(
                    hasPlayerError = !playerError.isNullOrBlank(),
                    hasPlayer = exoPlayer != null,
                    renderedFirstFrame = exoRenderedFirstFrame,
                    playbackState = exoPlaybackState,
                    isLoading = exoIsLoading,
                    isPlaying = exoIsPlaying,
                    playWhenReady = exoPlayWhenReady,
                    lastSeekIssuedAtMs = exoLastSeekIssuedAtMs,
                    hasInteractivePendingSeek = hasInteractivePendingSeek(),
                    nowMs = nowRealtimeMs
                )
                PlayerLoadingTelemetry(
                    phase = phase,
                    speedBytesPerSecond = resolveDisplayedLoadingSpeedBytesPerSecond(
                        supportsNetworkSpeed = supportsNetworkSpeed,
                        isLoadingActive = phase != PlayerLoadingPhase.IDLE,
                        bytesPerSecond = exoSpeedBytesPerSecond,
                        sampledAtMs = exoLastSpeedSampleAtMs,
                        nowMs = nowRealtimeMs,
                        staleAfterMs = 2_400L
                    ),
                    bufferedMs = exoBufferedMs.coerceAtLeast(0L)
                )
            }

            PlayerEngine.VLC -> {
                // Checked in order, so an error or a missing player always gives IDLE, preparing
                // before the first frame comes next, then buffering is split by seek recency.
                // Example: buffering 1500 ms after a seek gives SEEK_BUFFERING, while 3000 ms
                // after gives BUFFERING unless a user seek is still armed.
                val phase = when {
                    !playerError.isNullOrBlank() -> PlayerLoadingPhase.IDLE
                    vlcPlayer == null -> PlayerLoadingPhase.IDLE
                    vlcPreparing && !vlcRenderedFirstFrame -> PlayerLoadingPhase.PREPARING
                    vlcIsBuffering -> {
                        val isSeekBuffering =
                            nowRealtimeMs - vlcLastSeekIssuedAtMs <= 2_800L || hasInteractivePendingSeek()
                        if (isSeekBuffering) PlayerLoadingPhase.SEEK_BUFFERING else PlayerLoadingPhase.BUFFERING
                    }
                    else -> PlayerLoadingPhase.IDLE
                }
                PlayerLoadingTelemetry(
                    phase = phase,
                    speedBytesPerSecond = resolveDisplayedLoadingSpeedBytesPerSecond(
                        supportsNetworkSpeed = supportsNetworkSpeed,
                        isLoadingActive = phase != PlayerLoadingPhase.IDLE,
                        bytesPerSecond = vlcSpeedBytesPerSecond,
                        sampledAtMs = vlcLastSpeedSampleAtMs,
                        nowMs = nowRealtimeMs,
                        staleAfterMs = 2_400L
                    ),
                    bufferedMs = vlcBufferedMs.coerceAtLeast(0L)
                )
            }
        }
    }

    /**
     * Uses the same 2.4 s staleness limit as loadingTelemetry but has no loading phase. Only the
     * engine's speed fields and the support flag decide the result.
     */
    fun networkSpeedBytesPerSecond(engine: PlayerEngine, supportsNetworkSpeed: Boolean): Long {
        val nowRealtimeMs = SystemClock.elapsedRealtime()
        return when (engine) {
            PlayerEngine.EXO -> resolveDisplayedNetworkSpeedBytesPerSecond(
                supportsNetworkSpeed = supportsNetworkSpeed,
                bytesPerSecond = exoSpeedBytesPerSecond,
                sampledAtMs = exoLastSpeedSampleAtMs,
                nowMs = nowRealtimeMs,
                staleAfterMs = 2_400L
            )

            PlayerEngine.VLC -> resolveDisplayedNetworkSpeedBytesPerSecond(
                supportsNetworkSpeed = supportsNetworkSpeed,
                bytesPerSecond = vlcSpeedBytesPerSecond,
                sampledAtMs = vlcLastSpeedSampleAtMs,
                nowMs = nowRealtimeMs,
                staleAfterMs = 2_400L
            )
        }
    }

    /**
     * exoSeekable defaults to the current Exo media item's flag, or to true when no Exo player
     * exists. pendingSeekMs is passed whether or not the seek is interactive.
     */
    internal fun transportSnapshot(
        engine: PlayerEngine,
        runTimeTicks: Long?,
        exoSeekable: Boolean = exoPlayer?.isCurrentMediaItemSeekable ?: true
    ): PlayerTransportSnapshot {
        return PlayerTransportSnapshot(
            engine = engine,
            exoPositionMs = exoPositionMs,
            vlcPositionMs = vlcPositionMs,
            exoDurationMs = exoDurationMs,
            vlcDurationMs = vlcDurationMs,
            exoBufferedMs = exoBufferedMs,
            vlcBufferedMs = vlcBufferedMs,
            exoIsPlaying = exoIsPlaying,
            vlcIsPlaying = vlcIsPlaying,
            exoSeekable = exoSeekable,
            pendingSeekMs = pendingSeekMs,
            runTimeTicks = runTimeTicks
        )
    }

    /**
     * The written value is replaced by the next progress callback. For VLC, onVlcProgress skips
     * that write while an armed seek is unresolved.
     */
    fun updatePositionForSeek(engine: PlayerEngine, targetMs: Long) {
        when (engine) {
            PlayerEngine.EXO -> exoPositionMs = targetMs
            PlayerEngine.VLC -> vlcPositionMs = targetMs
        }
    }

    /**
     * Captures the current position as a pending seek that is not interactive, with origin equal
     * to target, and returns it. If a VLC user seek is armed, its target is captured and the
     * interactive mark is dropped.
     */
    fun queueProgressRestore(reason: String, engine: PlayerEngine): Long {
        val currentPositionMs = snapshotCurrentPositionMs(engine)
        pendingSeekMs = currentPositionMs
        pendingSeekOriginMs = currentPositionMs
        AppLog.i("Player", "进度保护: reason=$reason engine=$engine posMs=$currentPositionMs")
        return currentPositionMs
    }

    /**
     * Each stop() runs inside runCatching, so a stop that throws still clears the reference and
     * the loading state. The active engine is left untouched.
     */
    fun stopInactivePlayers(activeEngine: PlayerEngine) {
        if (activeEngine != PlayerEngine.EXO) {
            runCatching {
                exoPlayer?.stop()
            }
            exoPlayer = null
            clearExoLoadingState()
        }
        if (activeEngine != PlayerEngine.VLC) {
            runCatching {
                vlcPlayer?.stop()
            }
            vlcPlayer = null
            clearVlcLoadingState()
        }
    }

    /**
     * Same steps as stopInactivePlayers but for both engines; the pending seek fields are kept.
     */
    fun stopAndClearPlayers() {
        runCatching {
            exoPlayer?.stop()
        }
        exoPlayer = null
        clearExoLoadingState()
        runCatching {
            vlcPlayer?.stop()
        }
        vlcPlayer = null
        clearVlcLoadingState()
    }

    // An origin of Long.MIN_VALUE marks a user-initiated seek that is still awaiting confirmation
    private fun hasInteractivePendingSeek(): Boolean = pendingSeekOriginMs == Long.MIN_VALUE

    /**
     * Returns every Exo loading and speed field to its idle default. Position and duration are
     * kept.
     */
    private fun clearExoLoadingState() {
        exoPlaybackState = Player.STATE_IDLE
        exoPlayWhenReady = false
        exoIsLoading = false
        exoIsPlaying = false
        exoRenderedFirstFrame = false
        exoBufferedMs = 0L
        exoSpeedBytesPerSecond = null
        exoLastSpeedSampleAtMs = 0L
        exoLastSeekIssuedAtMs = 0L
    }

    /**
     * Returns every VLC loading and speed field to its idle default. Position and duration are
     * kept.
     */
    private fun clearVlcLoadingState() {
        vlcPreparing = false
        vlcIsBuffering = false
        vlcIsPlaying = false
        vlcRenderedFirstFrame = false
        vlcBufferedMs = 0L
        vlcSpeedBytesPerSecond = null
        vlcLastSpeedSampleAtMs = 0L
        vlcLastSeekIssuedAtMs = 0L
    }

    /**
     * Negative readings become 0, while null stays null, so callers can tell a missing sample from
     * a zero one.
     */
    private fun sanitizeSpeedSample(bytesPerSecond: Long?): Long? {
        return bytesPerSecond?.coerceAtLeast(0L)
    }

    // Exponential smoothing of the speed readout, weighted toward the previous value
    private fun smoothSpeedSample(previous: Long?, next: Long?): Long? {
        // A null sample keeps the old value. A missing or non-positive previous value is replaced
        // outright by the new sample.
        if (next == null) return previous
        if (previous == null || previous <= 0L) return next
        // Example: previous 1000000 and next 2000000 give 1000000 × 0.72 + 2000000 × 0.28 =
        // 1280000.
        return (previous.toDouble() * 0.72f + next.toDouble() * 0.28f).roundToLong()
    }
}

/**
 * Reads no clock or state itself; every input is a parameter. An error or missing player gives
 * IDLE. Having no first frame yet, unless playback ended, gives PREPARING. After that, loading
 * shows only for STATE_BUFFERING or a decode stall.
 */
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
    if (hasPlayerError || !hasPlayer) return PlayerLoadingPhase.IDLE

    // Every state before the first frame counts as preparing, including IDLE and READY, unless
    // playback has already ended.
    val isSwitchingSource = !renderedFirstFrame && playbackState != Player.STATE_ENDED
    if (isSwitchingSource) {
        return PlayerLoadingPhase.PREPARING
    }

    // Catches a player that has shown frames, wants to play and is loading but is not playing,
    // even when its state is not BUFFERING.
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

    // A lastSeekIssuedAtMs of 0 means no seek has been recorded. Against an elapsedRealtime clock
    // the difference is then normally far above 2800, so only an armed user seek gives
    // SEEK_BUFFERING.
    val shouldShowSeekBuffering =
        nowMs - lastSeekIssuedAtMs <= SEEK_BUFFERING_WINDOW_MS || hasInteractivePendingSeek
    return if (shouldShowSeekBuffering) {
        PlayerLoadingPhase.SEEK_BUFFERING
    } else {
        PlayerLoadingPhase.BUFFERING
    }
}

/**
 * Same value that PlayerRuntimeState compares pendingSeekOriginMs against to detect an armed user
 * seek.
 */
const val INTERACTIVE_PENDING_SEEK_ORIGIN_MS: Long = Long.MIN_VALUE

@Composable
internal fun rememberPlayerRuntimeState(
    playingItemId: String,
    initialPositionMs: Long
): PlayerRuntimeState {
    // Keyed on playingItemId only, so a new item gets a fresh instance. A changed
    // initialPositionMs for the same item is ignored.
    return remember(playingItemId) {
        PlayerRuntimeState(initialPendingSeekMs = initialPositionMs)
    }
}

private const val SPEED_SMOOTHING_WEIGHT = 0.28f

private const val SPEED_SAMPLE_STALE_MS = 2_400L

/**
 * Window in ms after a seek during which Exo buffering counts as SEEK_BUFFERING.
 */
private const val SEEK_BUFFERING_WINDOW_MS = 2_800L

private const val INTERACTIVE_PENDING_SEEK_TIMEOUT_MS = 4_000L

private const val INTERACTIVE_PENDING_SEEK_TOLERANCE_MS = 1_400L
