package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.danmaku.DanmakuUrlNormalizer
import com.dorrilin.emby.danmaku.buildDanmakuMatchInput
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.data.Socks5ProxyConfig
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Hosts a prepared playback: wires the player's state, remote commands and danmaku loading,
 * then draws the playback surface, the overlay and the picker panels.
 */
@Composable
fun BoxScope.PlayerPlaybackContent(
    container: AppContainer,
    settings: AppSettings,
    api: EmbyApi,
    okHttp: OkHttpClient,
    imageLoader: ImageLoader,
    payload: PlaybackPayload,
    itemId: String,
    playingItemId: String,
    initialMediaSourceId: String?,
    engine: PlayerEngine,
    onEngineChange: (PlayerEngine) -> Unit,
    exoAudioPreferSoftware: Boolean,
    onExoAudioPreferSoftwareChange: (Boolean) -> Unit,
    runtimeState: PlayerRuntimeState,
    chromeState: PlayerChromeState,
    trackSelectionState: PlayerTrackSelectionState,
    seriesPlaybackPreferenceKey: String?,
    seriesPlaybackPreference: SeriesPlaybackPreference?,
    onSeriesPlaybackPreferenceChange: (String, (SeriesPlaybackPreference) -> SeriesPlaybackPreference) -> Unit,
    prevEpisodeId: String?,
    nextEpisodeId: String?,
    seasonEpisodes: List<BaseItemDto>,
    onPlayingItemIdChange: (String) -> Unit,
    onRequestedWindowColorModeChange: (Int) -> Unit,
    lowEndUiDevice: Boolean,
    legacyHdrPipelineDevice: Boolean,
    effectiveSocks5Proxy: Socks5ProxyConfig?,
    firstControlFocus: FocusRequester,
    maxHeight: Dp,
    onRootTogglePlaybackActionChange: (((() -> Unit)?) -> Unit),
    onExit: () -> Unit,
    onHideControlsToRoot: () -> Unit,
    onRetryPlaybackRequested: (PlaybackPayload) -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val metrics = LocalTvMetrics.current
    // The initial media source only applies to the item the screen was opened for.
    val requestedMediaSourceId = initialMediaSourceId.takeIf { playingItemId == itemId }
    val preferredSubtitleLanguage = settings.preferredSubtitleLanguage
    val state = rememberPreparedPlaybackState(
        context = ctx,
        okHttp = okHttp,
        payload = payload,
        engine = engine,
        initialMediaSourceId = requestedMediaSourceId,
        seriesPlaybackPreference = seriesPlaybackPreference,
        selectedMediaSourceId = trackSelectionState.selectedMediaSourceId,
        onSelectMediaSource = trackSelectionState::selectMediaSource,
        selectedSubtitleStreamIndex = trackSelectionState.selectedSubtitleStreamIndex,
        onSelectSubtitle = trackSelectionState::selectSubtitle,
        subtitleSelectionInitialized = trackSelectionState.subtitleSelectionInitialized,
        selectedAudioStreamIndex = trackSelectionState.selectedAudioStreamIndex,
        onSelectAudio = trackSelectionState::selectAudio,
        audioSelectionInitialized = trackSelectionState.audioSelectionInitialized,
        preferredSubtitleLanguage = preferredSubtitleLanguage,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        legacyHdrPipelineDevice = legacyHdrPipelineDevice,
        onRequestedWindowColorModeChange = onRequestedWindowColorModeChange,
        onClearPlayerError = { runtimeState.clearPlayerError() }
    )
        ?: run {
            // The early return skips every effect and panel below, so nothing depends on a state
            // that does not exist.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(horizontal = metrics.safePadH, vertical = metrics.safePadV)
            ) { Text("播放失败: 没有可用视频源") }
            return@PlayerPlaybackContent
        }
    val titleText = state.titleText
    val selectedSource = state.mediaSource
    val subtitleStreams = state.subtitleStreams
    val audioStreams = state.audioStreams

    // The initial version is remembered only while still on the opened item, and only when the
    // prepared state actually selected the requested source. A source picked some other way is
    // never saved here.
    LaunchedEffect(
        seriesPlaybackPreferenceKey,
        playingItemId,
        itemId,
        requestedMediaSourceId,
        selectedSource.id
    ) {
        val key = seriesPlaybackPreferenceKey ?: return@LaunchedEffect
        val sourceId = requestedMediaSourceId ?: return@LaunchedEffect
        if (playingItemId != itemId) return@LaunchedEffect
        if (selectedSource.id != sourceId) return@LaunchedEffect
        val preference = captureMediaSourcePreference(payload.mediaSources, sourceId)
            ?: return@LaunchedEffect
        AppLog.i("Player", "记住初始版本: key=$key source=$sourceId")
        onSeriesPlaybackPreferenceChange(key) { current -> current.copy(mediaSource = preference) }
    }

    val selectedAudioStream = state.selectedAudioStream
    // This is the position within audioStreams, not the stream's own index. With streams indexed 3
    // and 5 and stream 5 selected, it is 1. It is null when nothing is selected or the selected
    // stream is not in the list.
    val selectedAudioIndex = selectedAudioStream?.let { selected ->
        audioStreams.indexOfFirst { it.index == selected.index }
            .takeIf { it >= 0 }
    }
    val selectedAudioCodec = state.selectedAudioCodec
    val rp = state.renderPolicy
    val hdrSmpteAutoCorrection = state.hdrSmpteAutoCorrection
    val streamPlan = state.streamPlan
    val exoCanFallbackToMp4 = state.exoCanFallbackToMp4
    val exoUseMp4Fallback = state.exoUseMp4Fallback
    val exoSubtitleConfigs = state.exoSubtitleConfigs
    val exoDirectAssPath = state.exoDirectAssFilePath
    val vlcDirectAssPath = state.vlcDirectAssFilePath
    val playerSubtitleCues = state.subtitleCues
    val selectedSubtitleIsEmbeddedAss = state.selectedSubtitleIsEmbeddedAss
    val exoUsesNativeSubtitleView = state.exoShowNativeSubtitleView
    val exoAssRenderType = state.exoAssRenderType
    val exoMimeTypeHint = streamPlan.exoMimeTypeHint
    val vlcHttpHostHeader = streamPlan.vlcHttpHostHeader
    val exoUrl = streamPlan.exoUrl
    val binaryAudioUrl = streamPlan.exoAudioBridgeUrl
    val vlcUrl = streamPlan.vlcUrl
    val vlcFallbackUrls = streamPlan.vlcFallbackUrls
    val vlcSubtitleUrl = state.vlcSubtitleUrl
    // Only the active engine's URL decides whether playback counts as remote.
    val isRemote = remember(engine, exoUrl, vlcUrl) {
        isRemotePlaybackUrl(
            when (engine) {
                PlayerEngine.EXO -> exoUrl
                PlayerEngine.VLC -> vlcUrl
            }
        )
    }
    // Progress reports are tied to one item, source and play session, so the context is rebuilt
    // when any of them changes.
    val reportContext = remember(payload.itemId, selectedSource.id, payload.playSessionId) {
        PlaybackReportContext(payload.itemId, selectedSource.id, payload.playSessionId)
    }
    // A fresh false flag is created for every combination of playing item, source and next
    // episode. The flag passed to autoPlayNextEpisode therefore belongs to the current
    // combination.
    val autoAdvanceHandled = remember(playingItemId, selectedSource.id, nextEpisodeId) {
        mutableStateOf(false)
    }
    // Both glyph states are reset when the source changes. The overlay clears a request only when
    // the shown nonce matches the current one. A newer request is therefore not wiped by an older
    // glyph's callback.
    val statusGlyphRequest = remember(selectedSource.id) {
        mutableStateOf<PlaybackStatusGlyphPresentation?>(null)
    }
    val statusGlyphNonce = remember(selectedSource.id) { mutableStateOf(1) }
    val captureStatusGlyph = statusGlyphRequest
    // The root handler is registered once per callback. Reading through rememberUpdatedState makes
    // it always run with the current engine, payload and report context. wasPlaying is read before
    // toggling. If playback was running, it is now paused, so the controls are shown with focus on
    // the first control.
    val togglePlayPauseAction by rememberUpdatedState {
        val wasPlaying = actualIsPlayingNow(engine, runtimeState)
        togglePlayPause(
            chromeState = chromeState,
            engine = engine,
            runtimeState = runtimeState,
            statusGlyphNonce = statusGlyphNonce,
            statusGlyphRequest = captureStatusGlyph,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            payload = payload,
            wasPlayingOverride = wasPlaying,
            forcePreviousPlayingOnPause = wasPlaying
        )
        if (wasPlaying) {
            chromeState.showControlsAndFocusPrimary(this@PlayerPlaybackContent, firstControlFocus)
        }
    }
    // Clearing the action on dispose keeps the parent from invoking a toggle bound to a screen
    // that has left composition.
    DisposableEffect(onRootTogglePlaybackActionChange) {
        onRootTogglePlaybackActionChange { togglePlayPauseAction() }
        onDispose { onRootTogglePlaybackActionChange(null) }
    }
    // This key changes whenever the source, the number of subtitle or audio streams, or a
    // neighbouring episode changes. For example, source "a" with 2 subtitles, 1 audio track, no
    // previous episode and next "n" gives "a|2|1|null|n". A missing episode id is joined as
    // "null".
    val remoteCommandItemIdKey = listOf(
        selectedSource.id,
        subtitleStreams.size,
        audioStreams.size,
        prevEpisodeId,
        nextEpisodeId
    ).joinToString("|")
    val remoteTogglePlayPause = {
        togglePlayPause(
            chromeState = chromeState,
            engine = engine,
            runtimeState = runtimeState,
            statusGlyphNonce = statusGlyphNonce,
            statusGlyphRequest = captureStatusGlyph,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            payload = payload
        )
    }
    val remoteSeekToAbs: (Long) -> Unit = { ticks ->
        seekToAbs(
            chromeState = chromeState,
            runtimeState = runtimeState,
            engine = engine,
            payload = payload,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            positionMs = ticks
        )
    }
    val remoteSeekBy: (Long) -> Unit = { deltaMs ->
        seekBy(
            chromeState = chromeState,
            runtimeState = runtimeState,
            engine = engine,
            payload = payload,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            deltaMs = deltaMs
        )
    }
    // This lambda is remembered so the remote command effects receive the same instance until the
    // chrome state, scope or focus target changes.
    val remoteShowControls: () -> Unit = remember(chromeState, this, firstControlFocus) {
        {
            chromeState.showControlsAndFocusPrimary(this@PlayerPlaybackContent, firstControlFocus)
        }
    }

    PlayerRemoteCommandEffects(
        container = container,
        remoteCommandItemIdKey = remoteCommandItemIdKey,
        chromeState = chromeState,
        togglePlayPause = remoteTogglePlayPause,
        seekToAbsMs = remoteSeekToAbs,
        seekByDeltaMs = remoteSeekBy,
        showControlsAndFocusPrimary = remoteShowControls,
        openSubtitlePicker = { chromeState.openSubtitlePicker(subtitleStreams.isNotEmpty()) },
        openAudioPicker = { chromeState.openAudioPicker(audioStreams.isNotEmpty()) },
        onRemoteNext = nextEpisodeId?.let { targetId ->
            remember(nextEpisodeId, chromeState, runtimeState, onPlayingItemIdChange) {
                {
                    playOther(
                        chromeState,
                        runtimeState,
                        onPlayingItemIdChange,
                        targetId
                    )
                }
            }
        },
        onRemoteFastRewind = prevEpisodeId?.let { targetId ->
            remember(prevEpisodeId, chromeState, runtimeState, onPlayingItemIdChange) {
                {
                    playOther(
                        chromeState,
                        runtimeState,
                        onPlayingItemIdChange,
                        targetId
                    )
                }
            }
        },
        onRemoteMenu = onHideControlsToRoot
    )

    val danmakuSettings = settings.danmakuSource
    val danmakuInterfaceUrl = danmakuSettings.interfaceUrl
    // The normalizer can return null. A null address drives the invalid-address message both in
    // the initial state and in the load effect.
    val danmakuInterfaceHttpUrl = remember(danmakuInterfaceUrl) {
        DanmakuUrlNormalizer.normalize(danmakuSettings.interfaceUrl)
    }
    // The repository is fetched again only when the device id, cache size or proxy fingerprint
    // changes. Other setting changes keep the same instance.
    val danmakuRepository = remember(
        settings.deviceId,
        settings.maxCacheMb,
        socks5ProxyFingerprint(settings)
    ) { container.getDanmakuRepository(settings, settings.maxCacheMb) }
    // The danmaku state starts over for each source, item and normalized address. Its first
    // message mirrors the load effect's early exits, so the panel shows the right reason before
    // that effect runs.
    val danmakuState = remember(
        selectedSource.id,
        playingItemId,
        danmakuInterfaceHttpUrl?.toString()
    ) {
        mutableStateOf(
            PlayerDanmakuState(
                message = when {
                    !danmakuSettings.enabled -> "弹幕已关闭"
                    danmakuInterfaceHttpUrl == null -> "弹幕源地址无效"
                    else -> "等待加载"
                }
            )
        )
    }
    // Callbacks launched later read the latest danmaku state through this snapshot instead of the
    // value captured when they were created.
    val danmakuStateSnapshot = rememberUpdatedState(danmakuState.value)
    val danmakuReloadToken = remember(selectedSource.id, playingItemId) { mutableStateOf(0) }
    val danmakuRequestedReloadToken =
        remember(selectedSource.id, playingItemId) { mutableStateOf(0) }
    LaunchedEffect(
        danmakuSettings.enabled,
        danmakuSettings.autoLoadOnPlayback,
        danmakuSettings.withRelated,
        danmakuSettings.chConvert,
        danmakuInterfaceHttpUrl,
        playingItemId,
        selectedSource.id,
        payload.itemName,
        payload.seriesName,
        payload.indexNumber,
        danmakuReloadToken.value
    ) {
        // The two tokens start at 0 and are reset together when the source or item changes, so the
        // first load for an item never forces a network search. A reload without an active
        // candidate bumps danmakuReloadToken, for example from 0 to 1. That restarts this effect,
        // and 1 != 0 forces a fresh search.
        val reloadToken = danmakuReloadToken.value
        // A reload token that has not been applied yet forces a fresh network search.
        val forceNetworkSearch = reloadToken != danmakuRequestedReloadToken.value
        try {
            // The order of these checks matches the initial message chosen for danmakuState:
            // disabled first, then an invalid address, then manual-only loading.
            if (!danmakuSettings.enabled) {
                danmakuState.value = PlayerDanmakuState(message = "弹幕已关闭")
                return@LaunchedEffect
            }
            val baseUrl = danmakuInterfaceHttpUrl
            if (baseUrl == null) {
                danmakuState.value = PlayerDanmakuState(
                    message = "弹幕源地址无效",
                    detail = "请在设置中检查接口地址"
                )
                return@LaunchedEffect
            }
            if (!danmakuSettings.autoLoadOnPlayback) {
                danmakuState.value = PlayerDanmakuState(message = "等待手动搜索")
                return@LaunchedEffect
            }
            val searchQuery = buildDanmakuMatchInput(
                filePath = selectedSource.path,
                fallbackTitle = payload.itemName ?: payload.seriesName,
                fileSize = selectedSource.size,
                videoDurationTicks = payload.runTimeTicks
            )
            // A null query means there is nothing to match on, so no request is made.
            if (searchQuery == null) {
                danmakuState.value = PlayerDanmakuState(
                    message = "缺少匹配信息",
                    detail = "当前条目没有可用文件名"
                )
                return@LaunchedEffect
            }
            // The loading state is published before the network call so the panel reflects the
            // pending match.
            danmakuState.value = PlayerDanmakuState(loading = true, message = "匹配弹幕中")
            // runCatching also catches the CancellationException raised when this effect restarts.
            // That error goes to rethrowIfCancellation before any failure state is written.
            val matchResult = runCatching {
                danmakuRepository.matchEpisodes(baseUrl, searchQuery, forceNetworkSearch)
            }
            matchResult.exceptionOrNull()?.let { error ->
                rethrowIfCancellation(error)
                danmakuState.value = PlayerDanmakuState(
                    message = "弹幕匹配失败",
                    detail = error.message ?: "未知错误"
                )
                return@LaunchedEffect
            }
            // A failure has already returned above. This only stops when the repository itself
            // returned null.
            val candidates = matchResult.getOrNull() ?: return@LaunchedEffect
            // No match falls back to a broader search that only lists results, because autoLoad is
            // false. The not-found message is shown only if that search reports no recovery. A
            // single match is loaded at once. Several matches are handed to the user to pick from.
            when {
                candidates.isEmpty() -> {
                    val recovered = searchDanmakuCandidates(
                        baseUrl = baseUrl,
                        payload = payload,
                        scope = this@PlayerPlaybackContent,
                        state = danmakuState,
                        stateSnapshot = danmakuStateSnapshot,
                        repository = danmakuRepository,
                        settings = danmakuSettings,
                        autoLoad = false,
                        forceNetworkSearch = forceNetworkSearch
                    )
                    if (!recovered) {
                        danmakuState.value = PlayerDanmakuState(message = "未找到匹配弹幕")
                    }
                }

                // The full candidate list is passed along with the chosen candidate.
                candidates.size == 1 -> loadDanmakuCandidate(
                    baseUrl = baseUrl,
                    scope = this@PlayerPlaybackContent,
                    state = danmakuState,
                    stateSnapshot = danmakuStateSnapshot,
                    repository = danmakuRepository,
                    settings = danmakuSettings,
                    candidate = candidates.single(),
                    candidates = candidates,
                    sourcePrefix = "加载匹配弹幕",
                    forceNetworkSearch = forceNetworkSearch
                )

                else -> danmakuState.value = PlayerDanmakuState(
                    message = "找到多个匹配结果",
                    candidates = candidates
                )
            }
        } finally {
            // This runs on every exit path: an early return, a failure, or cancellation by a key
            // change. Only a forced run records its token as applied. After a reload, a later
            // restart from a settings change therefore sees 1 == 1 and is not forced again.
            if (forceNetworkSearch && danmakuRequestedReloadToken.value != reloadToken) {
                danmakuRequestedReloadToken.value = reloadToken
            }
        }
    }

    val requestedAudioStreamIndex = trackSelectionState.selectedAudioStreamIndex
    val requestedSubtitleStreamIndex = trackSelectionState.selectedSubtitleStreamIndex
    // The lambda is rebuilt whenever its inputs change. The surface therefore never advances from
    // an item, engine or flag that is no longer current.
    val autoPlayNext = remember(
        nextEpisodeId,
        autoAdvanceHandled,
        playingItemId,
        engine,
        chromeState,
        runtimeState,
        onPlayingItemIdChange
    ) {
        {
            autoPlayNextEpisode(
                nextEpisodeId = nextEpisodeId,
                currentPlayingItemId = playingItemId,
                engine = engine,
                autoAdvanceHandled = autoAdvanceHandled,
                chromeState = chromeState,
                runtimeState = runtimeState,
                onPlayingItemIdChange = onPlayingItemIdChange
            )
        }
    }

    PlayerPlaybackSurface(
        boxScope = this,
        container = container,
        api = api,
        okHttp = okHttp,
        settings = settings,
        payload = payload,
        engine = engine,
        runtimeState = runtimeState,
        chromeState = chromeState,
        reportContext = reportContext,
        requestedAudioStreamIndex = requestedAudioStreamIndex,
        selectedAudioIndex = selectedAudioIndex,
        selectedAudioStream = selectedAudioStream,
        requestedSubtitleStreamIndex = requestedSubtitleStreamIndex,
        titleText = titleText,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        selectedAudioCodec = selectedAudioCodec,
        renderPolicy = rp,
        hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
        exoUrl = exoUrl,
        exoMimeTypeHint = exoMimeTypeHint,
        binaryAudioUrl = binaryAudioUrl,
        exoSubtitleConfigs = exoSubtitleConfigs,
        exoDirectAssPath = exoDirectAssPath,
        playerSubtitleCues = playerSubtitleCues,
        selectedSubtitleIsEmbeddedAss = selectedSubtitleIsEmbeddedAss,
        exoUsesNativeSubtitleView = exoUsesNativeSubtitleView,
        exoAssRenderType = exoAssRenderType,
        exoCanFallbackToMp4 = exoCanFallbackToMp4,
        exoUseMp4Fallback = exoUseMp4Fallback,
        effectiveSocks5Proxy = effectiveSocks5Proxy,
        vlcUrl = vlcUrl,
        vlcFallbackUrls = vlcFallbackUrls,
        vlcDirectAssPath = vlcDirectAssPath,
        vlcSubtitleUrl = vlcSubtitleUrl,
        vlcHttpHostHeader = vlcHttpHostHeader,
        prepared = state,
        danmakuState = danmakuState.value,
        onAutoPlayNext = autoPlayNext
    )

    val overlaySubtitleStreamIndex = trackSelectionState.selectedSubtitleStreamIndex
    PlayerPlaybackOverlayHost(
        boxScope = this,
        chromeState = chromeState,
        runtimeState = runtimeState,
        engine = engine,
        payload = payload,
        prepared = state,
        requestedSubtitleStreamIndex = overlaySubtitleStreamIndex,
        prevEpisodeId = prevEpisodeId,
        nextEpisodeId = nextEpisodeId,
        seasonEpisodes = seasonEpisodes,
        playingItemId = playingItemId,
        lowEndUiDevice = lowEndUiDevice,
        imageLoader = imageLoader,
        firstControlFocus = firstControlFocus,
        maxHeight = maxHeight,
        onExit = onExit,
        onPlayEpisode = { targetId ->
            playOther(
                chromeState,
                runtimeState,
                onPlayingItemIdChange,
                targetId
            )
        },
        onTogglePlayPause = { wasPlaying ->
            togglePlayPause(
                chromeState = chromeState,
                engine = engine,
                runtimeState = runtimeState,
                statusGlyphNonce = statusGlyphNonce,
                statusGlyphRequest = captureStatusGlyph,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                payload = payload,
                wasPlayingOverride = wasPlaying
            )
        },
        onSeekBy = { ticks ->
            seekBy(
                chromeState = chromeState,
                runtimeState = runtimeState,
                engine = engine,
                payload = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                deltaMs = ticks
            )
        },
        onSeekTo = { ticks ->
            seekToAbs(
                chromeState = chromeState,
                runtimeState = runtimeState,
                engine = engine,
                payload = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                positionMs = ticks
            )
        },
        onScrubPreviewSeek = { ticks ->
            seekToAbs(
                chromeState = chromeState,
                runtimeState = runtimeState,
                engine = engine,
                payload = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                positionMs = ticks,
                forcePause = false
            )
        },
        onOpenSubtitlePicker = {
            chromeState.openSubtitlePicker(
                subtitleStreams.isNotEmpty()
            )
        },
        onOpenAudioPicker = {
            chromeState.openAudioPicker(
                audioStreams.isNotEmpty()
            )
        },
        onOpenVersionPicker = {
            chromeState.openVersionPicker(
                payload.mediaSources.size > 1
            )
        },
        onOpenDanmakuPanel = { chromeState.openDanmakuPanel() },
        onOpenPlayerSettings = chromeState::openPlayerSettings,
        onRetryPlayback = { onRetryPlaybackRequested(payload) },
        quickAdjustRequest = chromeState.seekBarQuickAdjustRequest,
        onConsumeQuickAdjustRequest = chromeState::consumeSeekBarQuickAdjustRequest,
        statusGlyph = statusGlyphRequest.value,
        onStatusGlyphShown = { nonce ->
            if (statusGlyphRequest.value?.nonce == nonce) statusGlyphRequest.value = null
        },
        isRemotePlayback = isRemote,
        hasDanmaku = danmakuSettings.interfaceUrl.isNotBlank(),
        danmakuState = danmakuState.value
    )
    PlayerPickerPanels(
        container = container,
        chromeState = chromeState,
        payload = payload,
        engine = engine,
        onEngineChange = onEngineChange,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        onExoAudioPreferSoftwareChange = onExoAudioPreferSoftwareChange,
        runtimeState = runtimeState,
        trackSelectionState = trackSelectionState,
        prepared = state,
        seriesPlaybackPreferenceKey = seriesPlaybackPreferenceKey,
        onSeriesPlaybackPreferenceChange = { preference ->
            mergeSeriesPlaybackPreference(
                key = seriesPlaybackPreferenceKey,
                onSeriesPlaybackPreferenceChange = onSeriesPlaybackPreferenceChange,
                preference = preference
            )
        },
        queueRestoreProgress = { itemId ->
            queueProgressRestore(runtimeState, engine, itemId)
        },
        onReportProgress = { event ->
            reportProgressAsync(
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                runtimeState = runtimeState,
                engine = engine,
                payload = payload,
                event = event
            )
        },
        settings = settings,
        danmakuState = danmakuState.value,
        onDanmakuReload = {
            val activeCandidate = danmakuStateSnapshot.value.activeCandidate
            if (activeCandidate != null) {
                // With an active candidate, a reload fetches that candidate again and skips
                // matching.
                scope.launch {
                    applyDanmakuCandidate(
                        baseUrl = danmakuInterfaceHttpUrl,
                        scope = this@PlayerPlaybackContent,
                        state = danmakuState,
                        stateSnapshot = danmakuStateSnapshot,
                        repository = danmakuRepository,
                        settings = danmakuSettings,
                        candidate = activeCandidate
                    )
                }
            } else {
                // With no active candidate, bumping the token restarts the load effect with a
                // forced network search.
                danmakuReloadToken.value += 1
            }
        },
        onDanmakuSearch = {
            scope.launch {
                // A manual search runs even when automatic loading on playback is off.
                searchDanmakuFromBaseUrl(
                    baseUrl = danmakuInterfaceHttpUrl,
                    payload = payload,
                    scope = this@PlayerPlaybackContent,
                    state = danmakuState,
                    stateSnapshot = danmakuStateSnapshot,
                    repository = danmakuRepository,
                    settings = danmakuSettings
                )
            }
        },
        onDanmakuSelect = { candidate ->
            scope.launch {
                // A candidate picked from the list is loaded in this screen's scope, so it
                // outlives the panel that raised the selection.
                loadSelectedCandidate(
                    baseUrl = danmakuInterfaceHttpUrl,
                    scope = this@PlayerPlaybackContent,
                    state = danmakuState,
                    stateSnapshot = danmakuStateSnapshot,
                    repository = danmakuRepository,
                    settings = danmakuSettings,
                    candidate = candidate
                )
            }
        }
    )
}
