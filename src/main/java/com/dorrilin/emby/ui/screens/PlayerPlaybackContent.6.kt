package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.player.PlayerEngine
import kotlinx.coroutines.delay

@Composable
private fun BoxScope.PlayerPlaybackOverlayHost(
    chromeState: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    engine: PlayerEngine,
    payload: PlaybackPayload,
    preparedPlayback: PlayerPreparedPlaybackState,
    selectedSubtitleStreamIndex: Int?,
    prevEpisodeId: String?,
    nextEpisodeId: String?,
    seasonEpisodes: List<BaseItemDto>,
    playingItemId: String?,
    lowEndUiDevice: Boolean,
    imageLoader: ImageLoader,
    firstControlFocus: FocusRequester,
    maxHeight: Dp,
    onExit: () -> Unit,
    onPlayOther: (String) -> Unit,
    onTogglePlayPause: (Boolean) -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekToAbs: (Long) -> Unit,
    onHiddenQuickSeekToAbs: (Long) -> Unit,
    onShowSubtitlePicker: () -> Unit,
    onShowAudioPicker: () -> Unit,
    onShowVersionPicker: () -> Unit,
    onShowDanmakuPanel: () -> Unit,
    onShowPlayerSettings: () -> Unit,
    onRetry: () -> Unit,
    quickSeekRequest: SeekBarQuickAdjustRequest?,
    onConsumeQuickSeekRequest: (Int) -> Unit,
    playbackStatusGlyph: PlaybackStatusGlyphPresentation?,
    onDismissPlaybackStatusGlyph: (Int) -> Unit,
    supportsNetworkSpeed: Boolean,
    danmakuConfigured: Boolean,
    playerDanmakuState: PlayerDanmakuState,
) {
    val controlsVisible = chromeState.controlsVisible
    // The controls count as shown only while no overlay is visible.
    val showControls = controlsVisible && !chromeState.overlayVisible
    // Recomputed only when the season or episode number changes.
    val mediaSourceSwitchable = remember(payload.parentIndexNumber, payload.indexNumber) {
        formatPlaybackEpisodeCode(payload.parentIndexNumber, payload.indexNumber)
    }
    val exoShowNativeSubtitleView = preparedPlayback.exoShowNativeSubtitleView
    // Counted as a failure only on EXO, with a subtitle selected, when that subtitle is a bitmap
    // and the native subtitle view is not shown.
    val bitmapSubtitleFailed = engine == PlayerEngine.EXO && selectedSubtitleStreamIndex != null && preparedPlayback.selectedSubtitleIsBitmap && !exoShowNativeSubtitleView
    val bitmapSubtitleError = if (bitmapSubtitleFailed) "位图字幕加载失败，请切换其他字幕。" else null
    // Keyed on the media source id, so switching sources drops any pending compact target and
    // resets the nonce to 0.
    val compactSeekTargetMs = remember(preparedPlayback.mediaSource.id) { mutableStateOf<Long?>(null) }
    val compactSeekNonce = remember(preparedPlayback.mediaSource.id) { mutableStateOf(0) }
    // The snapshot is taken per recomposition, so the quick-seek effect reads the values captured
    // when it launched.
    val snapshot = runtimeState.transportSnapshot(engine, payload.runTimeTicks)
    val loadingTelemetry = runtimeState.loadingTelemetry(engine, supportsNetworkSpeed)
    val networkSpeedBytesPerSecond = runtimeState.networkSpeedBytesPerSecond(engine, supportsNetworkSpeed)

    // Quick seeks made while the controls are hidden move a compact seek target instead of the controls bar.
    LaunchedEffect(quickSeekRequest?.nonce, preparedPlayback.mediaSource.id) {
        val request = quickSeekRequest ?: return@LaunchedEffect
        // Controls-bar requests are left to PlayerControlsOverlay, which receives only
        // CONTROLS_BAR requests.
        if (request.presentation != SeekBarQuickAdjustPresentation.COMPACT_OVERLAY) return@LaunchedEffect
        val durationMs = snapshot.durationMs()
        val step = seekStepMsForDuration(durationMs)
        // Consecutive quick seeks step from the pending compact target rather than the reported
        // position, so two quick presses move two steps even if playback has not caught up yet.
        val baseMs = compactSeekTargetMs.value ?: snapshot.visiblePositionMs()
        val target = effectiveSeekTargetMs(
            baseMs.coerceAtLeast(0L),
            if (request.direction == SeekBarQuickAdjustDirection.BACKWARD) -step else step,
            durationMs
        )
        compactSeekTargetMs.value = target
        compactSeekNonce.value = request.nonce
        onHiddenQuickSeekToAbs(target)
        // Consumed by nonce so the same request is not applied again when this effect restarts.
        onConsumeQuickSeekRequest(request.nonce)
    }

    // Hides the compact seek overlay once no further quick seek arrived for a while.
    LaunchedEffect(compactSeekNonce.value, showControls, chromeState.overlayVisible, chromeState.showEpisodeShelf) {
        // Any visible chrome discards the compact target, so it does not reappear when the chrome
        // hides again.
        if (showControls || chromeState.overlayVisible || chromeState.showEpisodeShelf) {
            compactSeekTargetMs.value = null
            return@LaunchedEffect
        }
        val nonce = compactSeekNonce.value
        // A nonce of 0 means no compact quick seek has happened for this source yet.
        if (nonce == 0 || compactSeekTargetMs.value == null) return@LaunchedEffect
        delay(1400)
        // Clears the target only if no newer quick seek replaced the nonce during the delay.
        if (compactSeekNonce.value == nonce) {
            compactSeekTargetMs.value = null
        }
    }

    LaunchedEffect(
        preparedPlayback.mediaSource.id,
        chromeState.controlsVisible,
        chromeState.overlayVisible,
        chromeState.showEpisodeShelf,
        chromeState.controlsHasFocus
    ) {
        if (!chromeState.overlayVisible && chromeState.controlsVisible && !chromeState.showEpisodeShelf && !chromeState.controlsHasFocus) {
            // Waits briefly so the controls that just became visible can attach the requester.
            // requestFocus throws if it is not attached, and runCatching ignores that.
            delay(70)
            runCatching { firstControlFocus.requestFocus() }
        }
    }

    LaunchedEffect(
        playerDanmakuState.selectableCandidates.size,
        playerDanmakuState.activeCandidate?.episodeId,
        chromeState.showDanmakuPanel
    ) {
        // Opens the danmaku panel automatically only when there is more than one candidate and
        // none is active. A single candidate never triggers it.
        if (
            playerDanmakuState.activeCandidate == null &&
            playerDanmakuState.selectableCandidates.size > 1 &&
            !chromeState.showDanmakuPanel
        ) {
            chromeState.openDanmakuPanel()
        }
    }

    PlayerControlsOverlay(
        model = PlayerControlsOverlayModel(
            showControls = showControls,
            controlsHiddenByBack = chromeState.controlsHiddenByBack,
            mediaSourceId = preparedPlayback.mediaSource.id,
            titleText = preparedPlayback.titleText,
            primaryTitle = payload.itemName,
            episodeCode = mediaSourceSwitchable,
            mediaWarning = payload.warning,
            subtitleWarning = bitmapSubtitleError,
            playerError = runtimeState.playerError,
            snapshot = snapshot,
            loadingTelemetry = loadingTelemetry,
            networkSpeedBytesPerSecond = networkSpeedBytesPerSecond,
            supportsPlaybackNetworkSpeed = supportsNetworkSpeed,
            prevEpisodeId = prevEpisodeId,
            nextEpisodeId = nextEpisodeId,
            subTracksAvailable = preparedPlayback.subtitleStreams.isNotEmpty(),
            audioTracksAvailable = preparedPlayback.audioStreams.size > 1,
            multiVersionAvailable = payload.mediaSources.size > 1,
            danmakuConfigured = danmakuConfigured,
            episodeShelfVisible = chromeState.showEpisodeShelf,
            seasonEpisodes = seasonEpisodes,
            currentPlayingItemId = playingItemId,
            serverBaseUrl = payload.baseUrl
        ),
        maxHeight = maxHeight,
        lowEndUiDevice = lowEndUiDevice,
        imageLoader = imageLoader,
        firstControlFocus = firstControlFocus,
        onControlsFocused = { chromeState.controlsHasFocus = it },
        onTouchControls = { chromeState.touchControls() },
        onExit = onExit,
        onPlayOther = onPlayOther,
        onTogglePlayPause = onTogglePlayPause,
        onSeekBy = onSeekBy,
        onSeekToAbs = onSeekToAbs,
        onShowSubTracks = onShowSubtitlePicker,
        onShowAudioTracks = onShowAudioPicker,
        onShowMultiVersion = onShowVersionPicker,
        onShowDanmakuPanel = onShowDanmakuPanel,
        onShowOverlaySettings = onShowPlayerSettings,
        onRetry = onRetry,
        onShowEpisodeShelf = { chromeState.showEpisodeShelf = it },
        quickSeekRequest = quickSeekRequest?.takeIf { it.presentation == SeekBarQuickAdjustPresentation.CONTROLS_BAR },
        onConsumeQuickSeekRequest = onConsumeQuickSeekRequest,
        modifier = Modifier.align(Alignment.BottomStart)
    )

    PlayerLoadingOverlay(
        mediaSourceId = preparedPlayback.mediaSource.id,
        loadingTelemetry = loadingTelemetry,
        supportsNetworkSpeed = supportsNetworkSpeed,
        modifier = Modifier.align(Alignment.Center)
    )

    PlaybackStatusGlyphOverlay(
        statusGlyph = playbackStatusGlyph,
        forceCompactChrome = showControls,
        overlayVisible = chromeState.overlayVisible,
        onDismiss = onDismissPlaybackStatusGlyph
    )

    val compactSeekTarget = compactSeekTargetMs.value
    // Uses the same visibility conditions under which the hide effect clears the target.
    if (compactSeekTarget != null && !showControls && !chromeState.overlayVisible && !chromeState.showEpisodeShelf) {
        CompactSeekOverlay(
            positionMs = compactSeekTarget,
            durationMs = snapshot.durationMs(),
            bufferedMs = snapshot.bufferedMs(),
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
