/*
 * Runs a prepared playback on the player screen. PlayerPlaybackContent resolves the prepared
 * stream plan, and if no plan can be built it shows a failure message and stops. Otherwise one set
 * of play/pause and seek actions is shared by the root toggle, the remote-control collector and
 * the on-screen overlay. Each of these moves the ExoPlayer or VLC instance held in
 * PlayerRuntimeState and then reports progress through EmbyApi in a coroutine. Danmaku are
 * matched, searched and loaded into one MutableState whose status, candidates and comments feed
 * both the drawn overlay and the danmaku panel. The surface, the overlay host and the picker
 * panels are composed in that order in the same BoxScope, and the pickers write track, version and
 * engine changes back into the track-selection state and the per-series preference.
 */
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
import androidx.compose.runtime.MutableState
import com.dorrilin.emby.emby.ProgressEvent
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.danmaku.buildDanmakuSearchQuery
import com.dorrilin.emby.data.DanmakuSourceSettings
import okhttp3.HttpUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.player.ExoPlayerPane
import com.dorrilin.emby.player.RequestedAudioTrackSpec
import com.dorrilin.emby.player.RequestedSubtitleTrackSpec
import com.dorrilin.emby.player.VlcPlayerPane
import io.github.peerless2012.ass.media.type.AssRenderType
import kotlinx.coroutines.delay

/**
 * Hosts a prepared playback: wires the player's state, remote commands and danmaku loading,
 * then draws the playback surface, the overlay and the picker panels.
 */
@Composable
internal fun BoxScope.PlayerPlaybackContent(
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
    onSeriesPlaybackPreferenceChange: (String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference) -> Unit,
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
    // This scope is tied to this content's composition. It launches progress reports and danmaku
    // reload, search and selection jobs, and those jobs are cancelled when the content leaves
    // composition.
    val scope = rememberCoroutineScope()
    val metrics = LocalTvMetrics.current
    // The initial media source only applies to the item the screen was opened for.
    val requestedMediaSourceId = initialMediaSourceId.takeIf { playingItemId == itemId }
    val preferredSubtitleLanguage = settings.preferredSubtitleLanguage
    // This yields null when no playable source can be prepared. The elvis branch then draws only
    // the failure text and returns, so none of the effects, surfaces or panels below are composed
    // in that case. trackSelectionState's current indices, flags and setters are passed in, so the
    // prepared state and the pickers work from the same selection.
    val state = rememberPreparedPlaybackState(
        context = ctx,
        okHttp = okHttp,
        payload = payload,
        engine = engine,
        requestedMediaSourceId = requestedMediaSourceId,
        preference = seriesPlaybackPreference,
        selectedMediaSourceId = trackSelectionState.selectedMediaSourceId,
        onSelectedMediaSourceIdChange = trackSelectionState::selectMediaSource,
        selectedSubtitleIndex = trackSelectionState.selectedSubtitleStreamIndex,
        onSelectedSubtitleStreamIndexChange = trackSelectionState::selectSubtitle,
        subtitleSelectionInitialized = trackSelectionState.subtitleSelectionInitialized,
        selectedAudioIndex = trackSelectionState.selectedAudioStreamIndex,
        onSelectedAudioStreamIndexChange = trackSelectionState::selectAudio,
        audioSelectionInitialized = trackSelectionState.audioSelectionInitialized,
        subtitleLanguage = preferredSubtitleLanguage,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        legacyHdrPipelineDevice = legacyHdrPipelineDevice,
        onRequestedWindowColorModeChange = onRequestedWindowColorModeChange,
        onMediaSourceActivated = { runtimeState.clearPlayerError() }
    )
        ?: run {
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

    // The keys re-run this whenever the series key, the playing item, the requested source or the
    // resolved source changes. That lets the check below catch the moment the resolved source
    // first matches the requested one.
    LaunchedEffect(
        seriesPlaybackPreferenceKey,
        playingItemId,
        itemId,
        requestedMediaSourceId,
        selectedSource.id
    ) {
        // The initial version is remembered only when four things hold: a series key exists, a
        // source id was requested, playback is still on the item the screen opened with, and the
        // prepared state actually picked that source. Any missing condition ends the effect
        // quietly.
        val key = seriesPlaybackPreferenceKey ?: return@LaunchedEffect
        val sourceId = requestedMediaSourceId ?: return@LaunchedEffect
        if (playingItemId != itemId) return@LaunchedEffect
        if (selectedSource.id != sourceId) return@LaunchedEffect
        // The stored preference is built from the payload's media source list. When no preference
        // can be captured for this id, nothing is saved.
        val preference = captureMediaSourcePreference(payload.mediaSources, sourceId)
            ?: return@LaunchedEffect
        AppLog.i("Player", "记住初始版本: key=$key source=$sourceId")
        // The update goes through the same saver the pickers use, keyed by the series key.
        onSeriesPlaybackPreferenceChange(key, PlaybackPreferenceUpdate(preference))
    }

    val selectedAudioStream = state.selectedAudioStream
    // This turns the selected stream's server index into its position within audioStreams, for
    // example stream indexes [1, 3, 5] with index 3 selected give ordinal 1. It is null when
    // nothing is selected or the index is not in the list.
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
    // The URL checked depends on the active engine. The result is passed on as
    // supportsNetworkSpeed, so the network speed readout only appears for remote URLs.
    val isRemote = remember(engine, exoUrl, vlcUrl) {
        isRemotePlaybackUrl(
            when (engine) {
                PlayerEngine.EXO -> exoUrl
                PlayerEngine.VLC -> vlcUrl
            }
        )
    }
    // The context is rebuilt when the item, source or play session changes. A null source id is
    // reported as an empty string.
    val reportContext = remember(payload.itemId, selectedSource.id, payload.playSessionId) {
        PlaybackReportContext(payload.itemId, selectedSource.id.orEmpty(), payload.playSessionId)
    }
    // This flag stops auto-advance from firing twice. It is reset to false whenever the playing
    // item, the source or the next episode id changes, so each episode can auto-advance once.
    val autoAdvanceHandled = remember(playingItemId, selectedSource.id, nextEpisodeId) {
        mutableStateOf(false)
    }
    // A status glyph request is dropped when the source changes, so a pause or resume hint does
    // not carry over into the new version.
    val statusGlyphRequest = remember(selectedSource.id) {
        mutableStateOf<PlaybackStatusGlyphPresentation?>(null)
    }
    // The counter starts at 1. showPlaybackStatusGlyph hands out the current value and then
    // increments it, so glyphs get nonces 1, 2, 3 and so on, and a dismissal can be matched
    // against its own nonce.
    val statusGlyphNonce = remember(selectedSource.id) { mutableStateOf(1) }
    val captureStatusGlyph = statusGlyphRequest
    // The root key handler keeps this delegate, not a snapshot. Each call therefore runs with the
    // engine, payload and report context of the latest composition.
    val togglePlayPauseAction by rememberUpdatedState {
        // The playing state is read before toggling. It decides the glyph and the progress event,
        // and it is also used as fromUser, so the controls are only touched when playback is being
        // paused.
        val wasPlaying = actualIsPlayingNow(engine, runtimeState)
        togglePlayPause(
            chromeState = chromeState,
            playerEngine = engine,
            runtimeState = runtimeState,
            playbackStatusGlyphSequence = statusGlyphNonce,
            playbackStatusGlyphState = captureStatusGlyph,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            item = payload,
            currentIsPlayingOverride = wasPlaying,
            fromUser = wasPlaying
        )
        // Pausing from the root brings the controls up and puts focus on the primary control.
        // Resuming leaves the screen as it is.
        if (wasPlaying) {
            showControlsAndFocusPrimary(chromeState, this@PlayerPlaybackContent, firstControlFocus)
        }
    }
    // While this content is composed, the parent holds an action that calls the latest toggle. On
    // dispose the action is cleared to null, so the parent does not call into a playback that is
    // gone.
    DisposableEffect(onRootTogglePlaybackActionChange) {
        onRootTogglePlaybackActionChange { togglePlayPauseAction() }
        onDispose { onRootTogglePlaybackActionChange(null) }
    }
    // This joined key restarts the remote-command collector when the source, the track counts or
    // the neighbouring episodes change. For example, source "a", 3 subtitles, 2 audio tracks, no
    // previous episode and next "e7" give "a|3|2|null|e7".
    val remoteCommandItemIdKey = listOf(
        selectedSource.id,
        subtitleStreams.size,
        audioStreams.size,
        prevEpisodeId,
        nextEpisodeId
    ).joinToString("|")
    // Unlike the root toggle, no override is passed. The playing state is read at call time and
    // the controls are always touched.
    val remoteTogglePlayPause = {
        togglePlayPause(
            chromeState = chromeState,
            playerEngine = engine,
            runtimeState = runtimeState,
            playbackStatusGlyphSequence = statusGlyphNonce,
            playbackStatusGlyphState = captureStatusGlyph,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            item = payload
        )
    }
    val remoteSeekToAbs: (Long) -> Unit = { ticks ->
        seekToAbs(
            controls = chromeState,
            runtimeState = runtimeState,
            renderer = engine,
            payload = payload,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackState = trackSelectionState,
            targetMs = ticks
        )
    }
    val remoteSeekBy: (Long) -> Unit = { deltaMs ->
        seekBy(
            chromeState = chromeState,
            runtimeState = runtimeState,
            playerEngine = engine,
            item = payload,
            scope = scope,
            api = api,
            reportContext = reportContext,
            trackSelectionState = trackSelectionState,
            deltaMs = deltaMs
        )
    }
    // This is remembered, so the collector keeps the same lambda instance while the chrome state,
    // scope and focus requester are unchanged.
    val remoteShowControls: () -> Unit = remember(chromeState, this, firstControlFocus) {
        {
            showControlsAndFocusPrimary(chromeState, this@PlayerPlaybackContent, firstControlFocus)
        }
    }

    // onPlayNext and onPlayPrev are null when there is no neighbouring episode. The collector
    // receives them through updated states, so a neighbour appearing later becomes usable without
    // restarting collection.
    PlayerRemoteCommandEffects(
        container = container,
        playbackCommandKey = remoteCommandItemIdKey,
        chromeState = chromeState,
        onTogglePlayPause = remoteTogglePlayPause,
        onSeekToAbs = remoteSeekToAbs,
        onSeekBy = remoteSeekBy,
        onShowControlsAndFocusPrimary = remoteShowControls,
        onShowSubtitlePicker = { chromeState.openSubtitlePicker(subtitleStreams.isNotEmpty()) },
        onShowAudioPicker = { chromeState.openAudioPicker(audioStreams.isNotEmpty()) },
        onPlayNext = nextEpisodeId?.let { targetId ->
            remember(nextEpisodeId, chromeState, runtimeState, onPlayingItemIdChange) {
                {
                    // playOther is called with its default fromUser = true, so a remote next or
                    // previous command also touches the controls and closes any open panels before
                    // switching items.
                    playOther(
                        chromeState,
                        runtimeState,
                        onPlayingItemIdChange,
                        targetId
                    )
                }
            }
        },
        onPlayPrev = prevEpisodeId?.let { targetId ->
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
        onHideControlsToRoot = onHideControlsToRoot
    )

    val danmakuSettings = settings.danmakuSource
    val danmakuInterfaceUrl = danmakuSettings.interfaceUrl
    // The normalized URL is recomputed only when the configured string changes. A null result
    // marks the address as invalid, both in the initial status and in the loading effect.
    val danmakuInterfaceHttpUrl = remember(danmakuInterfaceUrl) {
        DanmakuUrlNormalizer.normalize(danmakuSettings.interfaceUrl)
    }
    // The repository is fetched again from the container only when the device id, the cache size
    // or the proxy fingerprint changes. A proxy change therefore gives a repository built with the
    // new settings.
    val danmakuRepository = remember(
        settings.deviceId,
        settings.maxCacheMb,
        settings.socks5ProxyFingerprint()
    ) { container.getDanmakuRepository(settings, settings.maxCacheMb) }
    // A fresh danmaku state replaces the old one on any change of source, item or interface URL.
    // The comments of the previous episode are never shown for the next one, and the starting text
    // reflects whether danmaku are off, the address is invalid, or a load is pending.
    val danmakuState = remember(
        selectedSource.id,
        playingItemId,
        danmakuInterfaceHttpUrl?.toString()
    ) {
        mutableStateOf(
            PlayerDanmakuState(
                statusText = when {
                    !danmakuSettings.enabled -> "弹幕已关闭"
                    danmakuInterfaceHttpUrl == null -> "弹幕源地址无效"
                    else -> "等待加载"
                }
            )
        )
    }
    // This holds the danmaku value as of the last composition. The loader and search helpers copy
    // from it when they only update part of the state, such as the status text or the loading
    // flag.
    val danmakuStateSnapshot = rememberUpdatedState(danmakuState.value)
    // These two counters implement the reload request. Both are reset to 0 per source and item, so
    // a pending reload never carries into a new episode.
    val danmakuReloadToken = remember(selectedSource.id, playingItemId) { mutableStateOf(0) }
    val danmakuRequestedReloadToken =
        remember(selectedSource.id, playingItemId) { mutableStateOf(0) }
    // Any change to the danmaku settings, the interface, the item metadata or the reload counter
    // cancels the running load and starts over. Pressing reload without an active candidate works
    // by bumping the counter key.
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
        // For example, both counters start at 0, so the first run is not forced. A reload makes
        // the token 1 while the requested token is still 0, so that run forces a network search;
        // afterwards the finally block stores 1 so later restarts are not forced again.
        val reloadToken = danmakuReloadToken.value
        // A reload token that has not been applied yet forces a fresh network search.
        val forceNetworkSearch = reloadToken != danmakuRequestedReloadToken.value
        // The steps below each write a state and return. Only the finally block runs on every exit
        // path, including cancellation by a key change.
        try {
            // The checks run in this order: disabled, then invalid address, then auto-load off.
            // Each one writes a terminal status before any network call is made.
            if (!danmakuSettings.enabled) {
                danmakuState.value = PlayerDanmakuState(statusText = "弹幕已关闭")
                return@LaunchedEffect
            }
            val baseUrl = danmakuInterfaceHttpUrl
            if (baseUrl == null) {
                danmakuState.value = PlayerDanmakuState(
                    statusText = "弹幕源地址无效",
                    errorMessage = "请在设置中检查接口地址"
                )
                return@LaunchedEffect
            }
            if (!danmakuSettings.autoLoadOnPlayback) {
                danmakuState.value = PlayerDanmakuState(statusText = "等待手动搜索")
                return@LaunchedEffect
            }
            // The match input is built from the selected file's path and size, the item or series
            // name, and the runtime. When it comes back null there is nothing to match on, so a
            // missing-info status is shown and no request is made.
            val searchQuery = buildDanmakuMatchInput(
                filePath = selectedSource.path,
                fallbackTitle = payload.itemName ?: payload.seriesName,
                fileSize = selectedSource.size,
                videoDurationTicks = payload.runTimeTicks
            )
            if (searchQuery == null) {
                danmakuState.value = PlayerDanmakuState(
                    statusText = "缺少匹配信息",
                    errorMessage = "当前条目没有可用文件名"
                )
                return@LaunchedEffect
            }
            // Loading is flagged before the suspend call, so the overlay and panel show progress
            // while matching runs.
            danmakuState.value = PlayerDanmakuState(loading = true, statusText = "匹配弹幕中")
            // Failures are captured rather than thrown, so a network error becomes a visible
            // status instead of ending the effect.
            val matchResult = runCatching {
                danmakuRepository.matchEpisodes(baseUrl, searchQuery, forceNetworkSearch)
            }
            // rethrowIfCancellation is given the error before it is recorded, so a cancelled run
            // does not overwrite the state with a failure message.
            matchResult.exceptionOrNull()?.let { error ->
                rethrowIfCancellation(error)
                danmakuState.value = PlayerDanmakuState(
                    statusText = "弹幕匹配失败",
                    errorMessage = error.message ?: "未知错误"
                )
                return@LaunchedEffect
            }
            val candidates = matchResult.getOrNull() ?: return@LaunchedEffect
            // The number of matches chooses what happens. None falls back to a title search,
            // exactly one is loaded directly, and several are offered as choices; the overlay host
            // opens the panel for these when no candidate is active.
            when {
                candidates.isEmpty() -> {
                    // The fallback search runs with force = false, so it shows the
                    // automatic-search text.
                    val recovered = searchDanmakuCandidates(
                        fallbackDanmakuApiBase = baseUrl,
                        payload = payload,
                        danmakuState = danmakuState,
                        latestDanmakuState = danmakuStateSnapshot,
                        danmakuRepository = danmakuRepository,
                        danmakuSettings = danmakuSettings,
                        force = false,
                        zhTw = forceNetworkSearch
                    )
                    // A false result covers no query, no results and a search failure. In each
                    // case the detailed status written by the search is replaced with the single
                    // not-found message.
                    if (!recovered) {
                        danmakuState.value = PlayerDanmakuState(statusText = "未找到匹配弹幕")
                    }
                }

                candidates.size == 1 -> loadDanmakuCandidate(
                    fallbackDanmakuApiBase = baseUrl,
                    danmakuState = danmakuState,
                    latestDanmakuState = danmakuStateSnapshot,
                    danmakuRepository = danmakuRepository,
                    danmakuSettings = danmakuSettings,
                    episode = candidates.single(),
                    candidates = candidates,
                    message = "加载匹配弹幕",
                    zhTw = forceNetworkSearch
                )

                else -> danmakuState.value = PlayerDanmakuState(
                    statusText = "找到多个匹配结果",
                    selectableCandidates = candidates
                )
            }
        } finally {
            // The requested token is brought up to date only after a forced run, and only if it
            // differs. Once a reload has been serviced, it is not repeated by later restarts
            // caused by other keys.
            if (forceNetworkSearch && danmakuRequestedReloadToken.value != reloadToken) {
                danmakuRequestedReloadToken.value = reloadToken
            }
        }
    }

    // These are the raw indices from trackSelectionState. The surface receives them next to the
    // prepared stream and ordinal derived above, so the engines can match a track by index,
    // position or stream attributes.
    val requestedAudioStreamIndex = trackSelectionState.selectedAudioStreamIndex
    val requestedSubtitleStreamIndex = trackSelectionState.selectedSubtitleStreamIndex
    // The end-of-playback callback is remembered with the flag that guards it. Both the Exo and
    // the VLC end events go through autoPlayNextEpisode, which starts the next episode at most
    // once per flag.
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
                nextItemId = nextEpisodeId,
                previousEpisodeLabel = playingItemId,
                playerEngine = engine,
                autoPlayTriggered = autoAdvanceHandled,
                chromeState = chromeState,
                runtimeState = runtimeState,
                onPlayOther = onPlayingItemIdChange
            )
        }
    }

    // The surface is composed first, so the overlay host and picker panels composed after it in
    // this Box are drawn above the video, danmaku and subtitles.
    PlayerPlaybackSurface(
        container = container,
        api = api,
        client = okHttp,
        settings = settings,
        payload = payload,
        engine = engine,
        state = runtimeState,
        chromeState = chromeState,
        context = reportContext,
        selectedAudioStreamIndex = requestedAudioStreamIndex,
        selectedAudioOrdinal = selectedAudioIndex,
        selectedAudioStream = selectedAudioStream,
        selectedSubtitleStreamIndex = requestedSubtitleStreamIndex,
        titleText = titleText,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        selectedAudioCodec = selectedAudioCodec,
        renderPolicy = rp,
        hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
        exoUrl = exoUrl,
        exoMimeTypeHint = exoMimeTypeHint,
        exoAudioBridgeUrl = binaryAudioUrl,
        exoSubtitleConfigs = exoSubtitleConfigs,
        exoDirectAssFilePath = exoDirectAssPath,
        exoSubtitleCues = playerSubtitleCues,
        selectedSubtitleIsEmbeddedAss = selectedSubtitleIsEmbeddedAss,
        exoShowNativeSubtitleView = exoUsesNativeSubtitleView,
        exoAssRenderType = exoAssRenderType,
        exoCanFallbackToMp4 = exoCanFallbackToMp4,
        exoUseMp4Fallback = exoUseMp4Fallback,
        effectiveSocks5Proxy = effectiveSocks5Proxy,
        vlcUrl = vlcUrl,
        vlcFallbackUrls = vlcFallbackUrls,
        vlcDirectAssFilePath = vlcDirectAssPath,
        vlcSubtitleUrl = vlcSubtitleUrl,
        vlcHttpHostHeader = vlcHttpHostHeader,
        preparedPlayback = state,
        playerDanmakuState = danmakuState.value,
        onPlaybackEnded = autoPlayNext
    )

    val overlaySubtitleStreamIndex = trackSelectionState.selectedSubtitleStreamIndex
    // The overlay host receives the shared toggle and seek actions. onHiddenQuickSeekToAbs seeks
    // without showing the controls. The glyph dismiss callback clears the glyph only when its
    // nonce matches the one shown, so an old dismissal cannot hide a newer glyph.
    PlayerPlaybackOverlayHost(
        chromeState = chromeState,
        runtimeState = runtimeState,
        engine = engine,
        payload = payload,
        preparedPlayback = state,
        selectedSubtitleStreamIndex = overlaySubtitleStreamIndex,
        prevEpisodeId = prevEpisodeId,
        nextEpisodeId = nextEpisodeId,
        seasonEpisodes = seasonEpisodes,
        playingItemId = playingItemId,
        lowEndUiDevice = lowEndUiDevice,
        imageLoader = imageLoader,
        firstControlFocus = firstControlFocus,
        maxHeight = maxHeight,
        onExit = onExit,
        onPlayOther = { targetId ->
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
                playerEngine = engine,
                runtimeState = runtimeState,
                playbackStatusGlyphSequence = statusGlyphNonce,
                playbackStatusGlyphState = captureStatusGlyph,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                item = payload,
                currentIsPlayingOverride = wasPlaying
            )
        },
        onSeekBy = { ticks ->
            seekBy(
                chromeState = chromeState,
                runtimeState = runtimeState,
                playerEngine = engine,
                item = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                deltaMs = ticks
            )
        },
        onSeekToAbs = { ticks ->
            seekToAbs(
                controls = chromeState,
                runtimeState = runtimeState,
                renderer = engine,
                payload = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackState = trackSelectionState,
                targetMs = ticks
            )
        },
        onHiddenQuickSeekToAbs = { ticks ->
            seekToAbs(
                controls = chromeState,
                runtimeState = runtimeState,
                renderer = engine,
                payload = payload,
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackState = trackSelectionState,
                targetMs = ticks,
                showControls = false
            )
        },
        onShowSubtitlePicker = {
            chromeState.openSubtitlePicker(
                subtitleStreams.isNotEmpty()
            )
        },
        onShowAudioPicker = {
            chromeState.openAudioPicker(
                audioStreams.isNotEmpty()
            )
        },
        onShowVersionPicker = {
            chromeState.openVersionPicker(
                payload.mediaSources.size > 1
            )
        },
        onShowDanmakuPanel = { chromeState.openDanmakuPanel() },
        onShowPlayerSettings = chromeState::openPlayerSettings,
        onRetry = { onRetryPlaybackRequested(payload) },
        quickSeekRequest = chromeState.seekBarQuickAdjustRequest,
        onConsumeQuickSeekRequest = chromeState::consumeSeekBarQuickAdjustRequest,
        playbackStatusGlyph = statusGlyphRequest.value,
        onDismissPlaybackStatusGlyph = { nonce ->
            if (statusGlyphRequest.value?.nonce == nonce) statusGlyphRequest.value = null
        },
        supportsNetworkSpeed = isRemote,
        danmakuConfigured = danmakuSettings.interfaceUrl.isNotBlank(),
        playerDanmakuState = danmakuState.value
    )
    // Each picker selection is routed back into trackSelectionState. Series preference changes are
    // merged, so a subtitle choice keeps the saved version and audio. Progress events are reported
    // with this playback's report context.
    PlayerPickerPanels(
        container = container,
        state = chromeState,
        payload = payload,
        engine = engine,
        onEngineChange = onEngineChange,
        exoAudioPreferSoftware = exoAudioPreferSoftware,
        onExoAudioPreferSoftwareChange = onExoAudioPreferSoftwareChange,
        runtimeState = runtimeState,
        trackSelectionState = trackSelectionState,
        preparedPlayback = state,
        seriesPlaybackPreferenceKey = seriesPlaybackPreferenceKey,
        onSeriesPlaybackPreferenceChange = { preference ->
            mergeSeriesPlaybackPreference(
                seriesId = seriesPlaybackPreferenceKey,
                saveSeriesPlaybackPreference = onSeriesPlaybackPreferenceChange,
                patch = preference
            )
        },
        onQueueProgressRestore = { itemId ->
            queueProgressRestore(runtimeState, engine, itemId)
        },
        onReportProgressAsync = { event ->
            reportProgressAsync(
                scope = scope,
                api = api,
                reportContext = reportContext,
                trackSelectionState = trackSelectionState,
                runtimeState = runtimeState,
                playerEngine = engine,
                item = payload,
                event = event
            )
        },
        settings = settings,
        playerDanmakuState = danmakuState.value,
        onReloadDanmaku = {
            val activeCandidate = danmakuStateSnapshot.value.activeCandidate
            if (activeCandidate != null) {
                // With an active candidate, reload fetches that candidate again in a coroutine
                // from the panel's scope.
                scope.launch {
                    ReloadDanmaku(
                        candidate = activeCandidate,
                        danmakuState = danmakuStateSnapshot,
                        danmakuBaseUrl = danmakuInterfaceHttpUrl,
                        scope = this@PlayerPlaybackContent,
                        currentDanmakuState = danmakuState,
                        danmakuRepository = danmakuRepository,
                        danmakuSourceSettings = danmakuSettings,
                    )
                }
            } else {
                // Without an active candidate there is nothing to reload. Bumping the counter
                // restarts the auto-load effect as a forced network match instead.
                danmakuReloadToken.value += 1
            }
        },
        onSearchDanmaku = {
            scope.launch {
                // A manual search always runs in its own coroutine, so it is independent of the
                // auto-load effect's lifetime.
                SearchDanmaku(
                    payload = payload,
                    danmakuBaseUrl = danmakuInterfaceHttpUrl,
                    scope = this@PlayerPlaybackContent,
                    currentDanmakuState = danmakuState,
                    danmakuState = danmakuStateSnapshot,
                    danmakuRepository = danmakuRepository,
                    danmakuSourceSettings = danmakuSettings,
                )
            }
        },
        onSelectDanmakuCandidate = { candidate ->
            scope.launch {
                // The chosen candidate is loaded in a separate coroutine. The panel closes itself
                // right after starting it, without waiting for the load.
                loadSelectedDanmaku(
                    candidate = candidate,
                    danmakuState = danmakuStateSnapshot,
                    danmakuBaseUrl = danmakuInterfaceHttpUrl,
                    scope = this@PlayerPlaybackContent,
                    currentDanmakuState = danmakuState,
                    danmakuRepository = danmakuRepository,
                    danmakuSourceSettings = danmakuSettings,
                )
            }
        }
    )
}

// Helpers for the player screen: playback progress reporting, series preference updates,
// play/pause and seek handling, and small state accessors.

private fun currentTransportSnapshot(
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    item: PlaybackPayload
): PlayerTransportSnapshot = runtimeState.transportSnapshot(playerEngine, item.runTimeTicks)

/**
 * The string is a reason tag such as "subtitle-switch" or "engine-switch". The call returns the
 * runtime state's result, which the engine switch uses as its resume position.
 */
private fun queueProgressRestore(
    runtimeState: PlayerRuntimeState,
    playerEngine: PlayerEngine,
    source: String
) = runtimeState.queueProgressRestore(source, playerEngine)

/**
 * The report is fire-and-forget: callers return at once, and the work runs in the given scope.
 */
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
            // The transport snapshot is taken when the coroutine runs, not when it is launched. It
            // reflects the position after the seek or toggle that triggered the report.
            val snapshot = currentTransportSnapshot(
                runtimeState = runtimeState,
                playerEngine = playerEngine,
                item = item
            )
            // The audio and subtitle indices are read from the track selection state at send time,
            // so a report queued just after a picker change already carries the new track.
            reportPlaybackProgress(
                api,
                snapshot,
                reportContext,
                event,
                trackSelectionState.selectedAudioStreamIndex,
                trackSelectionState.selectedSubtitleStreamIndex
            )
        } catch (t: Throwable) {
            // Any failure is only logged as a warning. A failed report never reaches the caller or
            // stops playback.
            AppLog.w("Player", "进度回传失败: ${t.message}")
        }
    }
}


/**
 * A null series id makes this a no-op. Otherwise the saver's stored value is transformed, with an
 * empty SeriesPlaybackPreference when none exists yet, and the result is stamped with the current
 * time.
 */
private fun updateSeriesPlaybackPreference(
    seriesId: String?,
    saveSeriesPlaybackPreference: (String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference) -> Unit,
    transform: (SeriesPlaybackPreference) -> SeriesPlaybackPreference
) {
    val targetSeriesId = seriesId ?: return
    saveSeriesPlaybackPreference(targetSeriesId) { pref ->
        transform(pref ?: SeriesPlaybackPreference()).copy(updatedAtEpochMs = System.currentTimeMillis())
    }
}

private fun mergeSeriesPlaybackPreference(
    seriesId: String?,
    saveSeriesPlaybackPreference: (String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference) -> Unit,
    patch: SeriesPlaybackPreference
) {
    // Non-null fields of the patch win and null fields keep the stored value. For example, a patch
    // carrying only audio leaves the saved media source and subtitle as they were.
    updateSeriesPlaybackPreference(seriesId, saveSeriesPlaybackPreference) { current ->
        current.copy(
            mediaSource = patch.mediaSource ?: current.mediaSource,
            audio = patch.audio ?: current.audio,
            subtitle = patch.subtitle ?: current.subtitle
        )
    }
}

/**
 * This closes any panels and clears the player error before asking the host to switch items, so
 * the new episode starts without a stale picker or error banner.
 */
private fun playOther(
    chromeState: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    onPlayOther: (String) -> Unit,
    targetId: String,
    fromUser: Boolean = true
) {
    // Auto-advance passes fromUser = false, so the controls are not touched then.
    if (fromUser) chromeState.touchControls()
    chromeState.closePanels()
    runtimeState.clearPlayerError()
    onPlayOther(targetId)
}

/**
 * These accessors read and write the plain MutableState fields used by the glyph sequence and the
 * auto-advance flag.
 */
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
    // A null or blank next id means there is no episode to advance to, and the flag is left unset.
    val targetId = nextItemId?.takeIf { it.isNotBlank() } ?: return
    // Setting the flag before switching means a second end event for the same episode returns here
    // instead of starting playback twice.
    if (readFlag(autoPlayTriggered)) return
    writeFlag(autoPlayTriggered, true)
    AppLog.i("Player", "自动续播下一集: from=$previousEpisodeLabel to=$targetId engine=$playerEngine")
    playOther(chromeState, runtimeState, onPlayOther, targetId, fromUser = false)
}

/**
 * The controls are made visible with touchControls(true) and the episode shelf is closed, so focus
 * lands on the primary control rather than on the shelf.
 */
private fun showControlsAndFocusPrimary(
    chromeState: PlayerChromeState,
    focusScope: BoxScope,
    primaryActionFocusRequester: FocusRequester
) {
    chromeState.touchControls(true)
    chromeState.showEpisodeShelf = false
    // Focus failures are ignored.
    try { primaryActionFocusRequester.requestFocus() } catch (_: Throwable) {}
}

private fun showPlaybackStatusGlyph(
    sequenceState: MutableState<Int>,
    glyphState: MutableState<PlaybackStatusGlyphPresentation?>,
    kind: PlaybackStatusGlyphKind
) {
    // For example, with the counter at 4 the glyph gets nonce 4 and the counter becomes 5, so the
    // next glyph always has a different nonce from the one on screen.
    val sequence = readCount(sequenceState)
    writeCount(sequenceState, sequence + 1)
    glyphState.value = PlaybackStatusGlyphPresentation(kind, sequence)
}

/**
 * The live player's own playing flag is preferred. The runtime state's flag is used only when no
 * player instance is attached yet.
 */
private fun actualIsPlayingNow(
    playerEngine: PlayerEngine,
    runtimeState: PlayerRuntimeState
): Boolean = when (playerEngine) {
    PlayerEngine.EXO -> runtimeState.exoPlayer?.isPlaying ?: runtimeState.isPlaying(playerEngine)
    PlayerEngine.VLC -> runtimeState.vlcPlayer?.isPlaying() ?: runtimeState.isPlaying(playerEngine)
}

/**
 * The flow is: touch the controls, decide the previous state, flip the live player, then show a
 * hint glyph and report Pause or Unpause. currentIsPlayingOverride lets a caller that already
 * knows the previous state pass it in.
 */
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
    val currentIsPlaying = currentIsPlayingOverride ?: actualIsPlayingNow(playerEngine, runtimeState)
    when (playerEngine) {
        PlayerEngine.EXO -> {
            // Without an attached player the function returns here, so no glyph is shown and no
            // progress event is sent.
            val player = runtimeState.exoPlayer ?: return
            // The flip reads the player directly, while the glyph and the event use
            // currentIsPlaying. The two only differ when a caller passes an override that no
            // longer matches the player.
            if (player.isPlaying) player.pause() else player.play()
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            if (player.isPlaying()) player.pause() else player.play()
        }
    }
    // A player that was playing gets a pause hint, and a paused one gets a resume glyph.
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

/**
 * deltaMs is signed: negative values seek back and positive values seek forward from the current
 * position.
 */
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
    // The target is computed from the runtime state's position snapshot and the duration, which
    // may come from the engine or from the payload's runTimeTicks.
    val targetPos = effectiveSeekTargetMs(
        runtimeState.snapshotCurrentPositionMs(playerEngine),
        deltaMs,
        runtimeState.durationMs(playerEngine, item.runTimeTicks)
    )
    // The seek is marked as issued before the player null check. It is recorded even when no
    // player is attached, although in that case no seek or progress report follows.
    runtimeState.markSeekIssued(playerEngine)
    when (playerEngine) {
        PlayerEngine.EXO -> {
            val player = runtimeState.exoPlayer ?: return
            runtimeState.updatePositionForSeek(playerEngine, targetPos)
            player.seekTo(targetPos)
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            // Only VLC arms an interactive pending seek. It is armed before the position update,
            // so the state already knows about the in-flight seek when the cached position jumps.
            runtimeState.armInteractivePendingSeek(targetPos)
            runtimeState.updatePositionForSeek(playerEngine, targetPos)
            player.seekTo(targetPos)
        }
    }
    // Every seek that reaches a player sends a TimeUpdate event, so the server sees the new
    // position without waiting for the periodic report.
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

// Player playback helpers: seeking to an absolute position,
// and the loading of danmaku (comment) candidates and their comments.
private fun seekToAbs(
    controls: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    renderer: PlayerEngine,
    payload: PlaybackPayload,
    scope: CoroutineScope,
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    trackState: PlayerTrackSelectionState,
    targetMs: Long,
    showControls: Boolean = true
) {
    // Quick seeks made while the chrome is hidden pass showControls = false, so the controls stay
    // hidden.
    if (showControls) controls.touchControls()
    // The absolute target is clamped against the duration from the runtime state, which can fall
    // back to runTimeTicks.
    val safe = clampSeekTargetMs(targetMs, runtimeState.durationMs(renderer, payload.runTimeTicks))
    // As in seekBy, the seek is marked before the player check, and the VLC branch arms its
    // pending seek before the cached position is moved.
    runtimeState.markSeekIssued(renderer)
    when (renderer) {
        PlayerEngine.EXO -> {
            val player = runtimeState.exoPlayer ?: return
            runtimeState.updatePositionForSeek(renderer, safe)
            player.seekTo(safe)
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            runtimeState.armInteractivePendingSeek(safe)
            runtimeState.updatePositionForSeek(renderer, safe)
            player.seekTo(safe)
        }
    }
    // The report uses the same positional order as reportProgressAsync's parameters, ending with a
    // TimeUpdate event.
    reportProgressAsync(scope, api, reportContext, trackState, runtimeState, renderer, payload, ProgressEvent.TimeUpdate)
}
private fun readDanmakuState(state: MutableState<PlayerDanmakuState>): PlayerDanmakuState = state.value
private fun danmakuStateOf(state: State<PlayerDanmakuState>): PlayerDanmakuState = state.value
private fun setDanmakuState(state: MutableState<PlayerDanmakuState>, value: PlayerDanmakuState) {
    state.value = value
}
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readOffset(state: MutableState<Int>): Int = state.value
private fun writeOffset(state: MutableState<Int>, value: Int) {
    state.value = value
}
/**
 * The load goes in three steps: reject a missing base URL, show a loading state for the episode,
 * then replace it with either the loaded comments or an error. The active candidate, the candidate
 * list and the episode's shiftMs are kept in every outcome.
 */
suspend fun BoxScope.loadDanmakuCandidate(
    fallbackDanmakuApiBase: HttpUrl?,
    danmakuState: MutableState<PlayerDanmakuState>,
    latestDanmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSettings: DanmakuSourceSettings,
    episode: DanmakuEpisodeCandidate,
    candidates: List<DanmakuEpisodeCandidate>,
    message: String,
    zhTw: Boolean = false
) {
    // A null base URL replaces the whole state with the invalid-address message and drops any
    // candidates shown before.
    val baseUrl = fallbackDanmakuApiBase
    if (baseUrl == null) {
        setDanmakuState(danmakuState, PlayerDanmakuState(
            statusText = "弹幕源地址无效",
            errorMessage = "请在设置中检查接口地址"
        ))
        return
    }
    // The loading state is copied from the snapshot so unrelated fields survive. Old comments are
    // cleared, so no comments from the previous episode are drawn while the new ones load.
    setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
        loading = true,
        statusText = message,
        errorMessage = null,
        activeCandidate = episode,
        selectableCandidates = candidates,
        comments = emptyList(),
        sourceShiftMs = episode.shiftMs
    ))
    // On success a new state is built rather than copied, which also clears any earlier error. For
    // example, 250 comments show "已加载 250 条", and an empty list shows the no-comments text.
    runCatching {
        danmakuRepository.loadComments(
            baseUrl = baseUrl,
            episodeId = episode.episodeId,
            withRelated = danmakuSettings.withRelated,
            chConvert = danmakuSettings.chConvert,
        )
    }.onSuccess { loadedComments ->
        setDanmakuState(danmakuState, PlayerDanmakuState(
            loading = false,
            statusText = if (loadedComments.isEmpty()) "当前匹配没有弹幕" else "已加载 ${loadedComments.size} 条",
            activeCandidate = episode,
            selectableCandidates = candidates,
            comments = loadedComments,
            sourceShiftMs = episode.shiftMs
        ))
    }.onFailure { loadError ->
        rethrowIfCancellation(loadError)
        // A load failure keeps the candidate selected without comments. The reload option in the
        // panel can then retry the same episode.
        setDanmakuState(danmakuState, PlayerDanmakuState(
            loading = false,
            statusText = "弹幕加载失败",
            errorMessage = loadError.message ?: "未知错误",
            activeCandidate = episode,
            selectableCandidates = candidates,
            sourceShiftMs = episode.shiftMs
        ))
    }
}
/**
 * The search is built from the series name, item name and episode number. It returns true when the
 * search succeeded with at least one match, whether that match was loaded or listed for choice,
 * and false for an invalid address, a missing query, no results or a failure.
 */
internal suspend fun BoxScope.searchDanmakuCandidates(
    fallbackDanmakuApiBase: HttpUrl?,
    payload: PlaybackPayload,
    danmakuState: MutableState<PlayerDanmakuState>,
    latestDanmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSettings: DanmakuSourceSettings,
    force: Boolean,
    zhTw: Boolean
): Boolean {
    // Without a base URL, both the state and the return value report failure, and no query is
    // built.
    val baseUrl = fallbackDanmakuApiBase
    if (baseUrl == null) {
        setDanmakuState(danmakuState, PlayerDanmakuState(
            statusText = "弹幕源地址无效",
            errorMessage = "请在设置中检查接口地址"
        ))
        return false
    }
    val query = buildDanmakuSearchQuery(
        seriesName = payload.seriesName,
        itemName = payload.itemName,
        episodeNumber = payload.indexNumber
    )
    // A null query means the titles are not enough to search on. The previous candidates stay in
    // place and only the status and error are updated.
    if (query == null) {
        setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
            loading = false,
            statusText = "缺少搜索信息",
            errorMessage = "当前条目没有足够的标题信息"
        ))
        return false
    }
    // force only chooses the status text. The manual search and the automatic fallback otherwise
    // go through the same path.
    setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
        loading = true,
        statusText = if (force) "搜索弹幕候选中" else "自动搜索弹幕候选",
        errorMessage = null
    ))
    val searchResult = runCatching {
        danmakuRepository.searchEpisodes(baseUrl, query)
    }
    // onSuccess and onFailure are inline, so the returns inside them leave searchDanmakuCandidates
    // itself, not just the lambda.
    searchResult.onSuccess { matches ->
        if (matches.isEmpty()) {
            // An empty result also clears the candidate list, so the panel no longer lists choices
            // from an earlier search.
            setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
                loading = false,
                statusText = "未找到弹幕候选",
                errorMessage = null,
                selectableCandidates = emptyList()
            ))
            return false
        }
        // A single match is loaded right away with the "加载搜索结果" message. Several matches are only
        // listed, and the count goes into the status, for example "找到 3 个候选".
        if (matches.size == 1) {
            loadDanmakuCandidate(baseUrl, danmakuState, latestDanmakuState, danmakuRepository, danmakuSettings, matches.single(), matches, "加载搜索结果", zhTw)
        } else {
            setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
                loading = false,
                statusText = "找到 ${matches.size} 个候选",
                errorMessage = null,
                selectableCandidates = matches
            ))
        }
        // True is returned once a match was found, even if loading that one match then failed. The
        // failure itself shows up only in the danmaku state.
        return true
    }.onFailure { searchError ->
        rethrowIfCancellation(searchError)
        setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
            loading = false,
            statusText = "弹幕搜索失败",
            errorMessage = searchError.message ?: "未知错误"
        ))
        return false
    }
    return false
}

// Listens for remote-control commands and routes them to the player's actions.
@Composable
private fun PlayerRemoteCommandEffects(
    container: AppContainer,
    playbackCommandKey: String,
    chromeState: PlayerChromeState,
    onTogglePlayPause: () -> Unit,
    onSeekToAbs: (Long) -> Unit,
    onSeekBy: (Long) -> Unit,
    onShowControlsAndFocusPrimary: () -> Unit,
    onShowSubtitlePicker: () -> Unit,
    onShowAudioPicker: () -> Unit,
    onPlayNext: (() -> Unit)?,
    onPlayPrev: (() -> Unit)?,
    onHideControlsToRoot: () -> Unit
) {
    // The effect is keyed only on container and command key, so the callbacks are read
    // through updated states to always invoke the latest ones.
    val onTogglePlayPauseState = rememberUpdatedState(onTogglePlayPause)
    val onSeekToAbsState = rememberUpdatedState(onSeekToAbs)
    val onSeekByState = rememberUpdatedState(onSeekBy)
    val onShowControlsState = rememberUpdatedState(onShowControlsAndFocusPrimary)
    val onShowSubtitlePickerState = rememberUpdatedState(onShowSubtitlePicker)
    val onShowAudioPickerState = rememberUpdatedState(onShowAudioPicker)
    val onPlayNextState = rememberUpdatedState(onPlayNext)
    val onPlayPrevState = rememberUpdatedState(onPlayPrev)
    val onHideControlsState = rememberUpdatedState(onHideControlsToRoot)
    // Collection runs until the container or the command key changes, at which point it restarts
    // with a fresh collector. The collector reads each callback through its State, so callback
    // changes alone do not restart it.
    LaunchedEffect(container, playbackCommandKey) {
        container.remoteControlHub.commands.collect(
            PlayerRemoteCommandCollector(
                onTogglePlayPauseState = onTogglePlayPauseState,
                onSeekToAbsState = onSeekToAbsState,
                onSeekByState = onSeekByState,
                onShowControlsState = onShowControlsState,
                chromeState = chromeState,
                onHideControlsState = onHideControlsState,
                onShowSubtitlePickerState = onShowSubtitlePickerState,
                onShowAudioPickerState = onShowAudioPickerState,
                onPlayNextState = onPlayNextState,
                onPlayPrevState = onPlayPrevState,
            )
        )
    }
}

// Draws the player of the active engine (ExoPlayer or VLC), wires the engine callbacks
// to the runtime state, and layers the danmaku and subtitle overlays on top.
@Composable
private fun BoxScope.PlayerPlaybackSurface(
    container: AppContainer,
    api: EmbyApi,
    client: OkHttpClient,
    settings: AppSettings,
    payload: PlaybackPayload,
    engine: PlayerEngine,
    state: PlayerRuntimeState,
    chromeState: PlayerChromeState,
    context: PlaybackReportContext,
    selectedAudioStreamIndex: Int?,
    selectedAudioOrdinal: Int?,
    selectedAudioStream: MediaStream?,
    selectedSubtitleStreamIndex: Int?,
    titleText: String?,
    exoAudioPreferSoftware: Boolean,
    selectedAudioCodec: String,
    renderPolicy: VideoRenderPolicy,
    hdrSmpteAutoCorrection: Boolean,
    exoUrl: String?,
    exoMimeTypeHint: String?,
    exoAudioBridgeUrl: String?,
    exoSubtitleConfigs: List<MediaItem.SubtitleConfiguration>,
    exoDirectAssFilePath: String?,
    exoSubtitleCues: List<SubtitleCue>,
    selectedSubtitleIsEmbeddedAss: Boolean,
    exoShowNativeSubtitleView: Boolean,
    exoAssRenderType: AssRenderType,
    exoCanFallbackToMp4: Boolean,
    exoUseMp4Fallback: Boolean,
    effectiveSocks5Proxy: Socks5ProxyConfig?,
    vlcUrl: String?,
    vlcFallbackUrls: List<String>,
    vlcDirectAssFilePath: String?,
    vlcSubtitleUrl: String?,
    vlcHttpHostHeader: String?,
    preparedPlayback: PlayerPreparedPlaybackState,
    playerDanmakuState: PlayerDanmakuState,
    onPlaybackEnded: () -> Unit,
) {
    val controlsVisible = chromeState.controlsVisible
    // Subtitles and danmaku only make room for the chrome when the controls are visible and no
    // full overlay is covering them.
    val subtitleSafetyActive = controlsVisible && !chromeState.overlayVisible
    val density = LocalDensity.current
    // When VLC draws an ASS file directly through ExternalAssOverlay, VLC's own subtitle URL and
    // subtitle track request are withheld below, so the same subtitles are not rendered twice.
    val vlcAssSubtitleUiSuppressed = engine == PlayerEngine.VLC &&
        !vlcDirectAssFilePath.isNullOrBlank()
    val externalSubtitleSelected = preparedPlayback.subtitlePlan.selectedStream != null
    // Text cues are drawn here for Exo only. The position is clamped at 0, so a negative cached
    // position still looks up the first cues.
    val currentExoSubtitleText = if (engine == PlayerEngine.EXO && exoSubtitleCues.isNotEmpty()) {
        activeSubtitleTextAt(
            cues = exoSubtitleCues,
            posMs = state.exoPositionMs.coerceAtLeast(0L),
        )
    } else {
        null
    }
    val shouldReserveChromeOverlap = shouldReserveDanmakuSubtitleSafety(
        engine = engine,
        subtitleText = currentExoSubtitleText,
        subtitleTrackSelected = externalSubtitleSelected,
        exoShowNativeSubtitleView = exoShowNativeSubtitleView,
        exoDirectAssFilePath = exoDirectAssFilePath,
        vlcDirectAssFilePath = vlcDirectAssFilePath,
    )
    // The reserved height depends on whether a subtitle overlay is in use and whether the controls
    // are up, and it is converted to pixels with the current density.
    val danmakuSubtitleSafetyPx = with(density) {
        calculateSubtitleSafetyDp(
            hasSubtitleOverlay = shouldReserveChromeOverlap,
            showControls = subtitleSafetyActive,
        ).roundToPx()
    }
    // While the controls are shown, danmaku keep a fixed 220 dp clear from the top; otherwise no
    // room is reserved there.
    val danmakuTopSafetyPx = if (subtitleSafetyActive) {
        with(density) { 220.dp.roundToPx() }
    } else {
        0
    }
    // Remote sync and telemetry run for both engines, before the engine pane, and are composed in
    // every state, including while the VLC pane waits for its subtitle.
    PlayerRemotePlaybackSync(
        container = container,
        state = state,
        chromeState = chromeState,
        engine = engine,
        titleText = titleText,
        runTimeTicks = payload.runTimeTicks,
    )
    // The telemetry gets a lambda, so it can take a fresh transport snapshot whenever it reports
    // instead of using the value from this composition.
    PlayerPlaybackTelemetry(
        api = api,
        reportContext = context,
        currentTransportSnapshot = {
            state.transportSnapshot(
                engine = engine,
                runTimeTicks = payload.runTimeTicks,
            )
        },
        audioStreamIndex = selectedAudioStreamIndex,
        subtitleStreamIndex = selectedSubtitleStreamIndex,
        errorMessage = state.playerError,
    )

    when (engine) {
        PlayerEngine.EXO -> {
            // Player events are routed straight into the runtime state's handlers. The player
            // instance, progress, first frame and speed samples are kept there for the transport,
            // seeks and overlays.
            ExoPlayerPane(
                okHttpClient = client,
                url = exoUrl,
                subtitleConfigs = exoSubtitleConfigs,
                hasSelectedSubtitle = selectedSubtitleStreamIndex != null,
                selectedSubtitleLanguage = preparedPlayback.subtitlePlan.selectedStream?.language,
                requestedAudioTrack = RequestedAudioTrackSpec(
                    index = selectedAudioStreamIndex,
                    ordinal = selectedAudioOrdinal,
                    language = selectedAudioStream?.language,
                    displayTitle = selectedAudioStream?.displayTitle,
                    codec = selectedAudioStream?.codec,
                    channels = selectedAudioStream?.channels,
                ),
                shouldUseDirectAssRenderer = selectedSubtitleIsEmbeddedAss &&
                    !preparedPlayback.subtitlePlan.exoUseDirectAssRenderer,
                mimeType = exoMimeTypeHint,
                audioCodecHint = selectedAudioCodec.takeIf { it.isNotBlank() },
                audioBridgeUrl = exoAudioBridgeUrl,
                vlcDecodeMode = settings.vlcDecodeMode,
                preferSoftwareAudioRenderer = exoAudioPreferSoftware,
                preferSoftwareVideoRenderer = false,
                preferTextureOutput = renderPolicy.exoPreferTextureOutput,
                hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
                embeddedAssRenderType = exoAssRenderType,
                showNativeSubtitles = exoShowNativeSubtitleView,
                modifier = Modifier.fillMaxSize(),
                onPlayerReady = state::onExoPlayerChanged,
                onProgress = state::onExoProgress,
                onPlaybackStateChanged = state::onExoPlaybackStateChanged,
                onRenderedFirstFrame = state::onExoRenderedFirstFrame,
                onPlaybackSpeedSample = state::onExoSpeedSample,
                onPlayWhenReadyStart = state::clearPlayerError,
                onPlaybackEnded = onPlaybackEnded,
                onTranscodeFallback = { msg ->
                    if (!exoUseMp4Fallback && exoCanFallbackToMp4) {
                        // The Mp4 fallback is used at most once. A restore is queued first so the
                        // fallback stream resumes near the current position, then the fallback is
                        // enabled and the error cleared. Once the fallback is active, or when none
                        // is available, the error is shown instead.
                        state.queueProgressRestore("exo-fallback-mp4", engine)
                        preparedPlayback.enableExoMp4Fallback()
                        state.clearPlayerError()
                        AppLog.w("Player", "Exo 播放错误，自动回退 mp4: $msg")
                    } else {
                        AppLog.w("Player", "Exo 播放错误: $msg")
                        state.updatePlayerError(msg)
                    }
                },
            )
        }

        PlayerEngine.VLC -> {
            // The VLC pane is only created once the prepared playback reports its subtitle as
            // ready. Until then a black spacer fills the screen, and the runtime state has no VLC
            // player attached.
            if (preparedPlayback.vlcSubtitleReady) {
                VlcPlayerPane(
                    url = vlcUrl,
                    fallbackUrls = vlcFallbackUrls,
                    subtitleUrl = vlcSubtitleUrl?.takeUnless { vlcAssSubtitleUiSuppressed },
                    apiKey = payload.apiKey,
                    requestedSubtitleTrack = if (vlcAssSubtitleUiSuppressed) {
                        null
                    } else {
                        RequestedSubtitleTrackSpec(
                            index = selectedSubtitleStreamIndex,
                            language = preparedPlayback.subtitlePlan.selectedStream?.language,
                            displayTitle = preparedPlayback.subtitlePlan.selectedStream?.displayTitle,
                            codec = preparedPlayback.subtitlePlan.selectedStream?.codec,
                            isExternal = preparedPlayback.subtitlePlan.selectedStream?.isExternal == true,
                        )
                    },
                    requestedAudioTrack = RequestedAudioTrackSpec(
                        index = selectedAudioStreamIndex,
                        ordinal = selectedAudioOrdinal,
                        language = selectedAudioStream?.language,
                        displayTitle = selectedAudioStream?.displayTitle,
                        codec = selectedAudioStream?.codec,
                        channels = selectedAudioStream?.channels,
                    ),
                    vlcDecodeMode = settings.vlcDecodeMode,
                    socks5Proxy = effectiveSocks5Proxy,
                    preferredHostHeader = vlcHttpHostHeader,
                    preferTextureOutput = renderPolicy.vlcPreferTextureOutput,
                    hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
                    startFromAudioOnly = 0,
                    modifier = Modifier.fillMaxSize(),
                    onPlayerReady = state::onVlcPlayerChanged,
                    onPreparingChanged = state::onVlcPreparing,
                    onBufferingChanged = state::onVlcBufferingChanged,
                    onRenderedFirstFrame = state::onVlcRenderedFirstFrame,
                    onPlaybackSpeedSample = state::onVlcSpeedSample,
                    onProgress = state::onVlcProgress,
                    onEnded = onPlaybackEnded,
                    onPlaybackError = { msg ->
                        AppLog.w("Player", "VLC 播放错误: $msg")
                        state.updatePlayerError(msg)
                    },
                )
            } else {
                Spacer(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                )
            }
        }
    }

    // Pending seeks from restores and interactive seeks are applied by this effect against
    // whichever player is attached. Its restore and timeout callbacks are empty, and consumption
    // of the pending seek is left to the runtime state.
    PlayerProgressRestoreEffects(
        engine = engine,
        mediaSourceId = context.mediaSourceId,
        exoPlayer = state.exoPlayer,
        vlcPlayer = state.vlcPlayer,
        pendingSeekMs = state.pendingSeekMs,
        pendingSeekOriginMs = state.pendingSeekOriginMs,
        exoUrl = exoUrl.orEmpty(),
        vlcUrl = vlcUrl.orEmpty(),
        selectedSubtitleStreamIndex = selectedSubtitleStreamIndex,
        selectedAudioStreamIndex = selectedAudioStreamIndex,
        onExoRestored = { _, _, _ -> },
        onExoRestoreTimeout = { _, _ -> },
        onVlcRestored = { _, _, _ -> },
        onVlcRestoreWaiting = { _, _ -> },
        onConsumePendingSeek = state::consumePendingSeek,
    )
    // Danmaku are only composed when there are comments. The position comes from the live player
    // when one is attached, otherwise from the cached position for the active engine.
    if (playerDanmakuState.comments.isNotEmpty()) {
        DanmakuOverlay(
            comments = playerDanmakuState.comments,
            displaySettings = settings.danmakuDisplay,
            currentPositionMs = when (engine) {
                PlayerEngine.EXO -> state.exoPlayer?.currentPosition ?: state.exoPositionMs
                PlayerEngine.VLC -> state.vlcPlayer?.currentPositionMs() ?: state.vlcPositionMs
            },
            isPlaying = state.isPlaying(engine),
            sourceShiftMs = playerDanmakuState.sourceShiftMs,
            subtitleSafetyPx = danmakuSubtitleSafetyPx,
            controlsSafetyPx = danmakuTopSafetyPx,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // This overlay shows the Exo cue text found above, placed at the bottom and pushed up while
    // the controls are shown.
    if (engine == PlayerEngine.EXO && !currentExoSubtitleText.isNullOrBlank()) {
        SubtitleOverlay(
            text = currentExoSubtitleText,
            reserveChromeSpace = subtitleSafetyActive,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
        )
    }

    // The direct ASS overlays read the position through a provider, so each frame can use the live
    // player position instead of the composition-time value.
    if (engine == PlayerEngine.EXO && !exoDirectAssFilePath.isNullOrBlank()) {
        ExternalAssOverlay(
            filePath = exoDirectAssFilePath,
            positionMsProvider = {
                state.exoPlayer?.currentPosition ?: state.exoPositionMs
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    if (engine == PlayerEngine.VLC && !vlcDirectAssFilePath.isNullOrBlank()) {
        ExternalAssOverlay(
            filePath = vlcDirectAssFilePath,
            positionMsProvider = {
                state.vlcPlayer?.currentPositionMs() ?: state.vlcPositionMs
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

}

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
    // The transport snapshot, loading telemetry and network speed are read each composition from
    // the runtime state, and the compact seek below uses the snapshot's duration and visible
    // position.
    val controlsVisible = chromeState.controlsVisible
    val showControls = controlsVisible && !chromeState.overlayVisible
    val mediaSourceSwitchable = remember(payload.parentIndexNumber, payload.indexNumber) {
        // The formatted value from the season and episode numbers is passed to the controls as
        // episodeCodeText.
        formatPlaybackEpisodeCode(payload.parentIndexNumber, payload.indexNumber)
    }
    val exoShowNativeSubtitleView = preparedPlayback.exoShowNativeSubtitleView
    // A bitmap subtitle counts as failed only on Exo, with a subtitle selected and the native
    // subtitle view off. In that case a warning asks the user to pick another subtitle.
    val bitmapSubtitleFailed = engine == PlayerEngine.EXO && selectedSubtitleStreamIndex != null && preparedPlayback.selectedSubtitleIsBitmap && !exoShowNativeSubtitleView
    val bitmapSubtitleError = if (bitmapSubtitleFailed) "位图字幕加载失败，请切换其他字幕。" else null
    // The compact seek target and its nonce are reset per media source. A null target means no
    // compact seek is in progress.
    val compactSeekTargetMs = remember(preparedPlayback.mediaSource.id) { mutableStateOf<Long?>(null) }
    val compactSeekNonce = remember(preparedPlayback.mediaSource.id) { mutableStateOf(0) }
    val snapshot = runtimeState.transportSnapshot(engine, payload.runTimeTicks)
    val loadingTelemetry = runtimeState.loadingTelemetry(engine, supportsNetworkSpeed)
    val networkSpeedBytesPerSecond = runtimeState.networkSpeedBytesPerSecond(engine, supportsNetworkSpeed)

    // Quick seeks made while the controls are hidden move a compact seek target instead of the controls bar.
    LaunchedEffect(quickSeekRequest?.nonce, preparedPlayback.mediaSource.id) {
        val request = quickSeekRequest ?: return@LaunchedEffect
        if (request.presentation != SeekBarQuickAdjustPresentation.COMPACT_OVERLAY) return@LaunchedEffect
        val durationMs = snapshot.durationMs()
        val step = seekStepMsForDuration(durationMs)
        // A chain of quick seeks builds on the last target instead of the player position. For
        // example, if the step were 10 000 ms, two forward presses from 60 000 ms go to 70 000 and
        // then 80 000, even while the player is still catching up.
        val baseMs = compactSeekTargetMs.value ?: snapshot.visiblePositionMs()
        val target = effectiveSeekTargetMs(
            baseMs.coerceAtLeast(0L),
            if (request.direction == SeekBarQuickAdjustDirection.BACKWARD) -step else step,
            durationMs
        )
        // The target and nonce are stored before the seek and the consume call. The hide timer
        // restarts on the new nonce, and the request is acknowledged so the same nonce is not
        // handled again.
        compactSeekTargetMs.value = target
        compactSeekNonce.value = request.nonce
        onHiddenQuickSeekToAbs(target)
        onConsumeQuickSeekRequest(request.nonce)
    }

    // Hides the compact seek overlay once no further quick seek arrived for a while.
    LaunchedEffect(compactSeekNonce.value, showControls, chromeState.overlayVisible, chromeState.showEpisodeShelf) {
        // If the controls, an overlay or the episode shelf appear, the compact target is dropped
        // at once, so the bar does not linger under the full chrome.
        if (showControls || chromeState.overlayVisible || chromeState.showEpisodeShelf) {
            compactSeekTargetMs.value = null
            return@LaunchedEffect
        }
        val nonce = compactSeekNonce.value
        // Nonce 0 means no quick seek has happened for this source yet.
        if (nonce == 0 || compactSeekTargetMs.value == null) return@LaunchedEffect
        delay(1400)
        // The target is cleared only if no newer quick seek arrived during the 1400 ms wait; a
        // newer press changes the nonce and restarts this effect.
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
        // Once the controls are visible without an overlay or shelf and nothing inside them has
        // focus, focus moves to the first control after a 70 ms delay. A failed focus request is
        // swallowed by runCatching.
        if (!chromeState.overlayVisible && chromeState.controlsVisible && !chromeState.showEpisodeShelf && !chromeState.controlsHasFocus) {
            delay(70)
            runCatching { firstControlFocus.requestFocus() }
        }
    }

    LaunchedEffect(
        playerDanmakuState.selectableCandidates.size,
        playerDanmakuState.activeCandidate?.episodeId,
        chromeState.showDanmakuPanel
    ) {
        // The danmaku panel opens by itself only when several candidates are waiting and none is
        // active, so the user can pick one. It does not reopen on its own while it is already
        // showing.
        if (
            playerDanmakuState.activeCandidate == null &&
            playerDanmakuState.selectableCandidates.size > 1 &&
            !chromeState.showDanmakuPanel
        ) {
            chromeState.openDanmakuPanel()
        }
    }

    // The controls bar only receives quick-seek requests meant for it. COMPACT_OVERLAY requests
    // are handled by the effect above and never reach the bar.
    PlayerControlsOverlay(
        model = PlayerControlsOverlayModel(
            visible = showControls,
            controlsHiddenByBack = chromeState.controlsHiddenByBack,
            playbackSessionKey = preparedPlayback.mediaSource.id.orEmpty(),
            titleText = preparedPlayback.titleText,
            episodeTitleText = payload.itemName,
            episodeCodeText = mediaSourceSwitchable,
            warningText = payload.warning,
            bitmapSubtitleWarningText = bitmapSubtitleError,
            errorText = runtimeState.playerError,
            transportSnapshot = snapshot,
            loadingTelemetry = loadingTelemetry,
            networkSpeedBytesPerSecond = networkSpeedBytesPerSecond,
            supportsNetworkSpeed = supportsNetworkSpeed,
            prevEpisodeId = prevEpisodeId,
            nextEpisodeId = nextEpisodeId,
            hasSubtitleButton = preparedPlayback.subtitleStreams.isNotEmpty(),
            hasAudioButton = preparedPlayback.audioStreams.size > 1,
            hasVersionButton = payload.mediaSources.size > 1,
            hasDanmakuButton = danmakuConfigured,
            showEpisodeShelf = chromeState.showEpisodeShelf,
            seasonEpisodes = seasonEpisodes,
            playingItemId = playingItemId.orEmpty(),
            baseUrl = payload.baseUrl
        ),
        maxHeight = maxHeight,
        lowEndUiDevice = lowEndUiDevice,
        imageLoader = imageLoader,
        firstControlFocus = firstControlFocus,
        onControlsFocusChanged = { chromeState.controlsHasFocus = it },
        onUserInteraction = { chromeState.touchControls() },
        onExit = onExit,
        onPlayOther = onPlayOther,
        onTogglePlayPause = onTogglePlayPause,
        onSeekBy = onSeekBy,
        onSeekToAbs = onSeekToAbs,
        onShowSubtitlePicker = onShowSubtitlePicker,
        onShowAudioPicker = onShowAudioPicker,
        onShowVersionPicker = onShowVersionPicker,
        onShowDanmakuPanel = onShowDanmakuPanel,
        onShowPlayerSettings = onShowPlayerSettings,
        onRetry = onRetry,
        onShowEpisodeShelfChange = { chromeState.showEpisodeShelf = it },
        quickSeekRequest = quickSeekRequest?.takeIf { it.presentation == SeekBarQuickAdjustPresentation.CONTROLS_BAR },
        onConsumeQuickSeekRequest = onConsumeQuickSeekRequest,
        modifier = Modifier.align(Alignment.BottomStart)
    )

    // The loading overlay is centred and keyed by media source id. It gets the same telemetry and
    // network-speed flag as the controls.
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
    // The compact bar is drawn only while a target exists and all full chrome is hidden, which
    // matches the conditions the hide effect uses to clear it.
    if (compactSeekTarget != null && !showControls && !chromeState.overlayVisible && !chromeState.showEpisodeShelf) {
        CompactSeekOverlay(
            positionMs = compactSeekTarget,
            durationMs = snapshot.durationMs(),
            bufferedMs = snapshot.bufferedMs(),
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

@Composable
private fun PlayerPickerPanels(
    container: AppContainer,
    state: PlayerChromeState,
    payload: PlaybackPayload,
    engine: PlayerEngine,
    onEngineChange: (PlayerEngine) -> Unit,
    exoAudioPreferSoftware: Boolean,
    onExoAudioPreferSoftwareChange: (Boolean) -> Unit,
    runtimeState: PlayerRuntimeState,
    trackSelectionState: PlayerTrackSelectionState,
    preparedPlayback: PlayerPreparedPlaybackState,
    seriesPlaybackPreferenceKey: String?,
    onSeriesPlaybackPreferenceChange: (SeriesPlaybackPreference) -> Unit,
    onQueueProgressRestore: (String) -> Long,
    onReportProgressAsync: (ProgressEvent) -> Unit,
    settings: AppSettings,
    playerDanmakuState: PlayerDanmakuState,
    onReloadDanmaku: () -> Unit,
    onSearchDanmaku: () -> Unit,
    onSelectDanmakuCandidate: (DanmakuEpisodeCandidate) -> Unit,
) {
    // Preference writes, engine persistence and danmaku setting updates are launched in this
    // panel's own scope.
    val scope = rememberCoroutineScope()
    // The subtitle, version and audio pickers follow the same order. Picking the current choice
    // just closes the picker. Otherwise a progress restore is queued with a reason tag, the
    // selection changes, the series preference is patched only for that track kind, the picker
    // closes and a matching progress event is sent.
    if (state.showSubtitlePicker) {
        SubtitlePickerOverlay(
            title = "选择字幕",
            tracks = preparedPlayback.subtitleStreams,
            selectedTrack = trackSelectionState.selectedSubtitleStreamIndex,
            onSelect = { streamIndex ->
                if (streamIndex == trackSelectionState.selectedSubtitleStreamIndex) {
                    state.showSubtitlePicker = false
                    return@SubtitlePickerOverlay
                }
                AppLog.i("Player", "选择字幕: ${streamIndex ?: 0}")
                onQueueProgressRestore("subtitle-switch")
                trackSelectionState.selectSubtitle(streamIndex)
                if (seriesPlaybackPreferenceKey != null) {
                    // Only the subtitle field of the patch is set, so the merge keeps the saved
                    // version and audio preferences.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            subtitle = captureSubtitlePreference(
                                subtitleStreams = preparedPlayback.subtitleStreams,
                                selectedSubtitleStreamIndex = streamIndex,
                            ),
                        )
                    )
                }
                state.showSubtitlePicker = false
                onReportProgressAsync(ProgressEvent.SubtitleTrackChange)
            },
            onDismiss = remember(state) { { state.showSubtitlePicker = false } },
        )
    }
    if (state.showVersionPicker) {
        VersionPickerOverlay(
            title = "选择版本",
            mediaSources = payload.mediaSources,
            selectedMediaSourceId = preparedPlayback.mediaSource.id,
            onSelect = { mediaSourceId ->
                if (mediaSourceId == preparedPlayback.mediaSource.id) {
                    state.showVersionPicker = false
                    return@VersionPickerOverlay
                }
                AppLog.i("Player", "选择版本: $mediaSourceId")
                onQueueProgressRestore("version-switch")
                trackSelectionState.selectMediaSource(mediaSourceId)
                if (seriesPlaybackPreferenceKey != null) {
                    // The version patch sets only the media source field, which is built from the
                    // payload's sources for the chosen id.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            mediaSource = captureMediaSourcePreference(
                                mediaSources = payload.mediaSources,
                                selectedMediaSourceId = mediaSourceId,
                            ),
                        )
                    )
                }
                state.showVersionPicker = false
                onReportProgressAsync(ProgressEvent.QualityChange)
            },
            onDismiss = remember(state) { { state.showVersionPicker = false } },
        )
    }
    if (state.showAudioPicker) {
        AudioPickerOverlay(
            title = "选择音轨",
            tracks = preparedPlayback.audioStreams,
            selectedTrack = trackSelectionState.selectedAudioStreamIndex,
            onSelect = { streamIndex ->
                if (streamIndex == trackSelectionState.selectedAudioStreamIndex) {
                    state.showAudioPicker = false
                    return@AudioPickerOverlay
                }
                AppLog.i("Player", "选择音轨: ${streamIndex ?: 0}")
                onQueueProgressRestore("audio-switch")
                trackSelectionState.selectAudio(streamIndex)
                if (seriesPlaybackPreferenceKey != null) {
                    // The audio patch sets only the audio field, which is built from the prepared
                    // audio streams for the chosen index.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            audio = captureAudioPreference(
                                audioStreams = preparedPlayback.audioStreams,
                                selectedAudioStreamIndex = streamIndex,
                            ),
                        )
                    )
                }
                state.showAudioPicker = false
                onReportProgressAsync(ProgressEvent.AudioTrackChange)
            },
            onDismiss = remember(state) { { state.showAudioPicker = false } },
        )
    }
    // Picking the engine that is already active does nothing except close the panel.
    if (state.showPlayerSettings) {
        PlayerSettingsOverlay(
            title = "播放设置",
            engine = engine,
            exoAudioPreferSoftware = exoAudioPreferSoftware,
            onSelect = { selected ->
                if (selected != engine) {
                    // The resume position returned for the engine switch is written into the new
                    // engine's cached position, so the new pane starts with that position.
                    val resumeAt = onQueueProgressRestore("engine-switch")
                    runtimeState.updatePositionForSeek(selected, resumeAt)
                    // Switching to VLC while a bitmap subtitle is selected suspends that subtitle.
                    // Switching back to Exo restores any subtitle suspended this way; both
                    // outcomes are logged with the affected index.
                    if (selected == PlayerEngine.VLC && preparedPlayback.selectedSubtitleIsBitmap) {
                        val suppressed = trackSelectionState.suppressCurrentSubtitleForVlcSwitch()
                        if (suppressed != null) {
                            AppLog.w(
                                "Player",
                                "engine-switch: temporarily disable bitmap subtitle for VLC idx=$suppressed",
                            )
                        }
                    } else if (selected == PlayerEngine.EXO) {
                        val restored = trackSelectionState.restoreSuspendedSubtitleAfterVlcIfNeeded()
                        if (restored != null) {
                            AppLog.i(
                                "Player",
                                "engine-switch: restore suspended subtitle for EXO idx=$restored",
                            )
                        }
                    }
                    // The in-memory engine changes first. Persisting the choice through
                    // updatePlayerEngine runs afterwards in a coroutine, so the screen switches
                    // without waiting for storage.
                    onEngineChange(selected)
                    scope.launch { updatePlayerEngine(container, selected) }
                }
                state.showPlayerSettings = false
            },
            onToggleExoAudioSoftDecode = {
                if (engine == PlayerEngine.EXO) {
                    // A restore is queued only while Exo is the active engine. Under VLC the flag
                    // is just flipped and saved, with no position handling.
                    val resumeAt = onQueueProgressRestore("exo-audio-decode-toggle")
                    runtimeState.updatePositionForSeek(engine, resumeAt)
                }
                val nextMode = !exoAudioPreferSoftware
                onExoAudioPreferSoftwareChange(nextMode)
                scope.launch { container.prefs.update { it.copy(exoAudioPreferSoftware = nextMode) } }
                AppLog.i("Player", "exo-audio-soft-decode=${if (nextMode) "on" else "off"}")
            },
            onDismiss = remember(state) { { state.showPlayerSettings = false } },
        )
    }
    if (state.showDanmakuPanel) {
        val danmakuDisplay = settings.danmakuDisplay
        val danmakuSourceConfig = settings.danmakuSource
        // The status summary and the active candidate label make up the reload option's subtitle.
        // The label shows "未选择" when no candidate is active.
        val danmakuStatusSummary = buildDanmakuStatusText(playerDanmakuState)
        val activeDanmakuLabel = playerDanmakuState.activeCandidate?.let {
            "${it.animeTitle} · ${it.episodeTitle}"
        } ?: "未选择"
        val options = buildList {
            add(
                PickerOption(
                    title = if (danmakuSourceConfig.enabled) "关闭弹幕源" else "开启弹幕源",
                    subtitle = danmakuSourceConfig.interfaceUrl.trim().ifBlank { "未配置接口地址" },
                    selected = danmakuSourceConfig.enabled,
                    onClick = {
                        scope.launch { UpdateDanmakuSourceEnabled(container).run() }
                    },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.visible) "隐藏弹幕" else "显示弹幕",
                    subtitle = "播放中仅切换显示，不影响加载",
                    selected = danmakuDisplay.visible,
                    onClick = { scope.launch { UpdateDanmakuVisible(container).run() } },
                )
            )
            add(
                PickerOption(
                    title = "重载当前弹幕",
                    subtitle = "$danmakuStatusSummary · $activeDanmakuLabel",
                    onClick = onReloadDanmaku,
                )
            )
            add(
                PickerOption(
                    title = "搜索当前剧集",
                    subtitle = "按当前标题和集数查询候选",
                    onClick = onSearchDanmaku,
                )
            )
            // The display area, opacity, font scale and density entries are always marked
            // selected. The row-count entries never are, and the offset entry is marked only when
            // the offset is non-zero.
            add(
                PickerOption(
                    title = "显示范围 ${danmakuDisplayAreaLabel(danmakuDisplay.displayAreaPercent)}",
                    subtitle = "循环切换 25 / 50 / 75 / 100",
                    selected = true,
                    onClick = {
                        scope.launch { container.prefs.update(CycleDanmakuDisplayArea) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "透明度 ${danmakuOpacityLabel(danmakuDisplay.opacity)}",
                    subtitle = "循环切换常用透明度",
                    selected = true,
                    onClick = {
                        scope.launch { cycleOpacityJob(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "字号 ${danmakuFontScaleLabel(danmakuDisplay.fontScale)}",
                    subtitle = "循环切换常用字号",
                    selected = true,
                    onClick = {
                        scope.launch { cycleFontScaleJob(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "密度 ${danmakuDensityLabel(danmakuDisplay.density)}",
                    subtitle = "控制同屏拥挤程度",
                    selected = true,
                    onClick = {
                        scope.launch { cycleDensityJob(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "滚动最大行数 ${danmakuRowCountLabel(danmakuDisplay.scrollMaxRows)}",
                    subtitle = "滚动弹幕固定占用上方行数",
                    selected = false,
                    onClick = {
                        scope.launch { cycleScrollRowsJob(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "顶部最大行数 ${danmakuRowCountLabel(danmakuDisplay.topMaxRows)}",
                    subtitle = "顶部固定弹幕最多占用行数",
                    selected = false,
                    onClick = {
                        scope.launch { cycleTopRowsJob(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "底部最大行数 ${danmakuRowCountLabel(danmakuDisplay.bottomMaxRows)}",
                    subtitle = "底部固定弹幕最多占用行数",
                    selected = false,
                    onClick = {
                        scope.launch { cycleDanmakuRowCountSetting(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = "时间偏移 ${danmakuOffsetLabel(danmakuDisplay.offsetMs)}",
                    subtitle = "正数延后，负数提前",
                    selected = danmakuDisplay.offsetMs != 0L,
                    onClick = {
                        scope.launch { cycleDanmakuOffsetSetting(container) }
                    },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.avoidSubtitleArea) "已避开字幕区域" else "允许覆盖字幕区域",
                    subtitle = "显示范围会扣除字幕安全区",
                    selected = danmakuDisplay.avoidSubtitleArea,
                    onClick = { scope.launch { toggleAvoidSubtitleArea(container) } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.avoidControlsArea) "已避开控制栏" else "允许覆盖控制栏",
                    subtitle = "控制层出现时整体上移",
                    selected = danmakuDisplay.avoidControlsArea,
                    onClick = { scope.launch { toggleAvoidControlsArea(container) } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockScroll) "已屏蔽滚动弹幕" else "显示滚动弹幕",
                    subtitle = "模式 1 / 2 / 3",
                    selected = danmakuDisplay.blockScroll,
                    onClick = { scope.launch { UpdateDanmakuBlockScroll(container).run() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockTop) "已屏蔽顶部弹幕" else "显示顶部弹幕",
                    subtitle = "模式 5",
                    selected = danmakuDisplay.blockTop,
                    onClick = { scope.launch { UpdateDanmakuBlockTop(container).run() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockBottom) "已屏蔽底部弹幕" else "显示底部弹幕",
                    subtitle = "模式 4",
                    selected = danmakuDisplay.blockBottom,
                    onClick = { scope.launch { UpdateDanmakuBlockBottom(container).run() } },
                )
            )
            // At most the first 12 candidates are listed. The entry whose episode id matches the
            // active candidate is marked selected.
            playerDanmakuState.selectableCandidates.take(12).forEach { candidate ->
                add(
                    PickerOption(
                        title = candidate.episodeTitle,
                        subtitle = "${candidate.animeTitle}${candidate.typeDescription?.let { " · $it" }.orEmpty()}",
                        selected = playerDanmakuState.activeCandidate?.episodeId == candidate.episodeId,
                        onClick = remember(candidate, onSelectDanmakuCandidate, state) {
                            {
                                // Choosing a candidate starts its load through the host and closes
                                // the panel at once, so the load's status is seen in the overlay
                                // rather than in the panel.
                                onSelectDanmakuCandidate(candidate)
                                state.showDanmakuPanel = false
                            }
                        },
                    )
                )
            }
        }
        // Dismissing the panel only hides it. Settings toggled from it have already been written
        // through the launched preference updates.
        PickerOverlay(
            title = "弹幕设置",
            options = options,
            onDismiss = remember(state) { { state.showDanmakuPanel = false } },
        )
    }

}
