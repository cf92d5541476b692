package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the player screen: playback progress reporting, series preference updates,
// play/pause and seek handling, and small state accessors.

private fun currentTransportSnapshot(
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    item: PlaybackPayload
): PlayerTransportSnapshot = runtimeState.transportSnapshot(playerEngine, item.runTimeTicks)

private fun queueProgressRestore(
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    source: String
) = runtimeState.queueProgressRestore(source, playerEngine)

private fun reportProgressAsync(
    scope: CoroutineScope,
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    trackSelectionState: PlayerTrackSelectionState,
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    item: PlaybackPayload,
    event: ProgressEvent? = null
) {
    scope.launch {
        try {
            // The snapshot is taken when the coroutine runs, not when this function is called.
            val snapshot = currentTransportSnapshot(
                runtimeState = runtimeState,
                playerEngine = playerEngine,
                item = item
            )
            reportPlaybackProgress(
                api,
                snapshot,
                reportContext,
                event,
                trackSelectionState.selectedAudioStreamIndex,
                trackSelectionState.selectedSubtitleStreamIndex
            )
        } catch (t: Throwable) {
            // Failures are logged and go no further, so a reporting error never reaches the
            // caller.
            AppLog.w("Player", "进度回传失败: ${t.message}")
        }
    }
}


private fun updateSeriesPlaybackPreference(
    seriesId: String?,
    saveSeriesPlaybackPreference: (String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference) -> Unit,
    transform: (SeriesPlaybackPreference) -> SeriesPlaybackPreference
) {
    // With no series id nothing is saved.
    val targetSeriesId = seriesId ?: return
    saveSeriesPlaybackPreference(targetSeriesId) { pref ->
        transform(pref ?: SeriesPlaybackPreference()).copy(updatedAt = System.currentTimeMillis())
    }
}

private fun mergeSeriesPlaybackPreference(
    seriesId: String?,
    saveSeriesPlaybackPreference: (String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference) -> Unit,
    patch: SeriesPlaybackPreference
) {
    // A null field in the patch keeps the stored value, so a patch can set fields but never clear
    // them.
    updateSeriesPlaybackPreference(seriesId, saveSeriesPlaybackPreference) { current ->
        current.copy(
            mediaSource = patch.mediaSource ?: current.mediaSource,
            audio = patch.audio ?: current.audio,
            subtitle = patch.subtitle ?: current.subtitle
        )
    }
}

private fun playOther(
    chromeState: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    onPlayOther: (String) -> Unit,
    targetId: String,
    fromUser: Boolean = true
) {
    if (fromUser) chromeState.touchControls()
    // Panels are closed and any error cleared before switching, so neither carries over to the
    // next item.
    chromeState.closePanels()
    runtimeState.clearPlayerError()
    onPlayOther(targetId)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readGlyph(state: MutableState<PlaybackStatusGlyphPresentation?>): PlaybackStatusGlyphPresentation? = state.value
private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun autoPlayNextEpisode(
    nextItemId: String?,
    previousEpisodeLabel: String?,
    playerEngine: PlayerEngine,
    autoPlayTriggered: MutableState<Boolean>,
    chromeState: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    onPlayOther: (String) -> Unit
) {
    val targetId = nextItemId?.takeIf { it.isNotBlank() } ?: return
    // The flag is set before switching, so repeated end-of-playback callbacks start the next item
    // only once. A null or blank id returns above without setting it.
    if (readFlag(autoPlayTriggered)) return
    writeFlag(autoPlayTriggered, true)
    AppLog.i("Player", "自动续播下一集: from=$previousEpisodeLabel to=$targetId engine=$playerEngine")
    playOther(chromeState, runtimeState, onPlayOther, targetId, fromUser = false)
}

private fun showControlsAndFocusPrimary(
    chromeState: PlayerChromeState,
    focusScope: BoxScope,
    primaryActionFocusRequester: FocusRequester
) {
    chromeState.touchControls(true)
    // The episode shelf is hidden so the primary action can take focus.
    chromeState.showEpisodeShelf = false
    // Focus failures are ignored.
    try { primaryActionFocusRequester.requestFocus() } catch (_: Throwable) {}
}

private fun showPlaybackStatusGlyph(
    sequenceState: MutableState<Int>,
    glyphState: MutableState<PlaybackStatusGlyphPresentation?>,
    kind: PlaybackStatusGlyphKind
) {
    // Each call takes the current value and bumps the counter, so two identical glyphs in a row
    // still differ (0 then 1) and each shows again.
    val sequence = readCount(sequenceState)
    writeCount(sequenceState, sequence + 1)
    setGlyphPresentation(glyphState, PlaybackStatusGlyphPresentation(kind, sequence))
}

private fun actualIsPlayingNow(
    playerEngine: PlayerEngine,
    runtimeState: PlayerRuntimeState
): Boolean = when (playerEngine) {
    // The live player's state wins. The runtime record is used only when no player instance
    // exists.
    PlayerEngine.EXO -> runtimeState.exoPlayer?.isPlaying ?: runtimeState.isPlaying(playerEngine)
    PlayerEngine.VLC -> runtimeState.vlcPlayer?.isPlaying() ?: runtimeState.isPlaying(playerEngine)
}

private fun togglePlayPause(
    chromeState: PlayerChromeState,
    playerEngine: PlayerEngine,
    runtimeState: PlayerRuntimeState,
    playbackStatusGlyphSequence: MutableState<Int>,
    playbackStatusGlyphState: MutableState<PlaybackStatusGlyphPresentation?>,
    scope: CoroutineScope,
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    trackSelectionState: PlayerTrackSelectionState,
    item: PlaybackPayload,
    currentIsPlayingOverride: Boolean? = null,
    fromUser: Boolean = true
) {
    if (fromUser) chromeState.touchControls()
    // Read before the toggle below, so the glyph and the reported event describe the state being
    // left: playing yields a pause hint and Pause, otherwise a resume glyph and Unpause.
    val currentIsPlaying = currentIsPlayingOverride ?: actualIsPlayingNow(playerEngine, runtimeState)
    when (playerEngine) {
        PlayerEngine.EXO -> {
            // With no live player this returns before any glyph or progress report.
            val player = runtimeState.exoPlayer ?: return
            if (player.isPlaying) player.pause() else player.play()
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            if (player.isPlaying()) player.pause() else player.play()
        }
    }
    showPlaybackStatusGlyph(
        sequenceState = playbackStatusGlyphSequence,
        glyphState = playbackStatusGlyphState,
        kind = if (currentIsPlaying) PlaybackStatusGlyphKind.PAUSE_HINT else PlaybackStatusGlyphKind.PLAY_RESUME
    )
    reportProgressAsync(
        scope = scope,
        api = api,
        reportContext = reportContext,
        trackSelectionState = trackSelectionState,
        runtimeState = runtimeState,
        playerEngine = playerEngine,
        item = item,
        event = if (currentIsPlaying) ProgressEvent.Pause else ProgressEvent.Unpause
    )
}

private fun seekBy(
    chromeState: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    item: PlaybackPayload,
    scope: CoroutineScope,
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    trackSelectionState: PlayerTrackSelectionState,
    deltaMs: Long,
    fromUser: Boolean = true
) {
    if (fromUser) chromeState.touchControls()
    val targetPos = effectiveSeekTargetMs(
        runtimeState.snapshotCurrentPositionMs(playerEngine),
        deltaMs,
        runtimeState.durationMs(playerEngine, item.runTimeTicks)
    )
    // Marked before the player null check, so it is recorded even when no seek follows.
    runtimeState.markSeekIssued(playerEngine)
    when (playerEngine) {
        PlayerEngine.EXO -> {
            val player = runtimeState.exoPlayer ?: return
            // The position is set to the target before seekTo, so readers see the new spot right
            // away.
            runtimeState.updatePositionForSeek(playerEngine, targetPos)
            player.seekTo(targetPos)
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            // VLC arms the pending target before the position update and the seek call.
            runtimeState.armInteractivePendingSeek(targetPos)
            runtimeState.updatePositionForSeek(playerEngine, targetPos)
            player.seekTo(targetPos)
        }
    }
    reportProgressAsync(
        scope = scope,
        api = api,
        reportContext = reportContext,
        trackSelectionState = trackSelectionState,
        runtimeState = runtimeState,
        playerEngine = playerEngine,
        item = item,
        event = ProgressEvent.TimeUpdate
    )
}
