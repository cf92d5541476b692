/*
 * Runs a full-screen playback screen. It finds the active server for the saved session, builds the
 * HTTP client, API and image loader from the settings that shape them, and loads the playback
 * session for the current item. It then shows a loading stage, an error text or the playback
 * content. While the screen is shown it keeps the screen on and applies any requested window
 * colour mode, and it undoes both when the screen is disposed. Chrome, runtime and track-selection
 * state live here and pass down with small setter objects that hold this screen's MutableStates,
 * so child code can switch item, engine or colour mode without owning that state.
 */
package com.dorrilin.emby.ui.screens

import android.os.Process
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.data.effectiveSocks5ProxyOrNull
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.prewarmVlcRuntime
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxLoadingStage
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlayerScreen(
    container: AppContainer,
    settings: AppSettings,
    itemId: String,
    initialMediaSourceId: String? = null,
    initialStartTicks: Long = 0L,
    onExit: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    val activity = context.findActivity()
    // Captured once per activity so the dispose effect below can put the window back. The safe
    // calls and runCatching give null when there is no activity or the attributes can't be read,
    // and in that case nothing is restored.
    val initialWindowColorMode = remember(activity) {
        runCatching { activity?.window?.attributes?.colorMode }.getOrNull()
    }
    // Starts as null and is changed only through RequestedWindowColorModeSetter, which is handed
    // to the playback content. The effect below applies only non-null values, so the window keeps
    // its own mode until a policy asks for one.
    val requestedWindowColorModeState = remember { mutableStateOf<Int?>(null) }
    var requestedWindowColorMode by requestedWindowColorModeState
    // Screen-on is set both on the view and as a window flag. Both are removed on dispose, but
    // only the window call is wrapped in runCatching.
    DisposableEffect(Unit) {
        runCatching { view.keepScreenOn = true }
        runCatching { activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        onDispose {
            view.keepScreenOn = false
            runCatching { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }
    LaunchedEffect(activity, requestedWindowColorMode) {
        requestedWindowColorMode?.let { colorMode ->
            setWindowColorMode(activity, colorMode, reason = "playback-policy")
        }
    }
    // Writes the attributes back only when the mode really differs from the captured one, so a
    // window whose mode never changed is not touched.
    DisposableEffect(activity, initialWindowColorMode) {
        onDispose {
            if (activity != null && initialWindowColorMode != null) {
                runCatching {
                    val attrs = activity.window.attributes
                    if (attrs.colorMode != initialWindowColorMode) {
                        attrs.colorMode = initialWindowColorMode
                        activity.window.attributes = attrs
                    }
                }
            }
        }
    }
    // Kept apart from itemId so episodes can be switched inside this screen. The effect below
    // copies in a new itemId whenever the caller passes one.
    val playingItemIdState = remember { mutableStateOf(itemId) }
    var playingItemId by playingItemIdState
    LaunchedEffect(itemId) {
        playingItemId = itemId
    }
    val session = settings.session
    // The server is matched by the session's serverId. With no session, or with no matching
    // server, an empty scaffold is drawn and nothing else runs.
    val server = settings.servers.firstOrNull { it.id == session?.serverId }
    if (session == null || server == null) {
        TvScaffold(Modifier.fillMaxSize(), 980.dp) { }
        return
    }
    LaunchedEffect(playingItemId, server.id) {
        AppLog.i(
            "Player",
            "进入播放页 itemId=$playingItemId server=${server.baseUrl} overrideIp=${server.overrideIp.orEmpty()}"
        )
    }
    // The client is rebuilt whenever any key changes, including the proxy fingerprint. The api and
    // image loader below are keyed on it, so they follow.
    val client = remember(
        server.id,
        server.baseUrl,
        session.accessToken,
        server.overrideIp,
        server.bypassSocks5Proxy,
        settings.deviceId,
        settings.maxCacheMb,
        settings.socks5ProxyFingerprint()
    ) {
        container.getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
    }
    val socks5ProxyConfig = remember(
        server.id,
        server.bypassSocks5Proxy,
        settings.socks5ProxyFingerprint()
    ) {
        settings.effectiveSocks5ProxyOrNull(server)
    }
    // Keyed on the client instance, so each new client also gives a new api.
    val api = remember(server.id, client) {
        EmbyApi.create(container.json, server, client)
    }
    // Built from settings, server and session, but keyed on the client and cache size, so it is
    // rebuilt together with the client.
    val imageLoader = remember(server.id, client, settings.maxCacheMb) {
        container.getEmbyImageLoader(settings, server, session, settings.maxCacheMb)
    }
    // Device checks are remembered once because they don't change while the screen is shown.
    val lowEndUiDevice = remember { DeviceProfile.isPerformanceConstrainedDevice() }
    val legacyHdrPipelineDevice = remember { isLegacyHdrPipelineDevice() }
    // 渲染引擎跟随全局设置 preferredPlayer。
    val engineState = remember { mutableStateOf(settings.preferredPlayer) }
    var engine by engineState
    val uiStateState = remember { mutableStateOf<UiState<PlaybackPayload>>(UiState.Loading) }
    var uiState by uiStateState
    val exoAudioPreferSoftwareState = remember { mutableStateOf(settings.exoAudioPreferSoftware) }
    var exoAudioPreferSoftware by exoAudioPreferSoftwareState
    val pendingItemSwitchJob = remember { mutableStateOf<Job?>(null) }
    // Series preferences changed during this session. The lookup in the Success branch checks
    // these first and falls back to the saved ones only when no key matches here.
    val inSessionSeriesPlaybackPreferencesState = remember {
        mutableStateOf<Map<String, SeriesPlaybackPreference>>(emptyMap())
    }
    var inSessionSeriesPlaybackPreferences by inSessionSeriesPlaybackPreferencesState
    // Emby ticks are 100 ns units, so dividing by 10000 gives milliseconds. For example,
    // 600_000_000 ticks gives 60_000 ms, which is one minute. Only the item the caller asked for
    // resumes at that position. A switched-to episode starts at 0, and a negative start becomes 0.
    val startPositionMs = remember(playingItemId, itemId, initialStartTicks) {
        if (playingItemId == itemId) (initialStartTicks / 10000L).coerceAtLeast(0L) else 0L
    }
    val runtimeState = rememberPlayerRuntimeState(playingItemId, startPositionMs)
    val rootTogglePlaybackAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val chromeState = rememberPlayerChromeState()
    val trackSelectionState = rememberPlayerTrackSelectionState(
        playingItemId = playingItemId,
        itemId = itemId,
        mediaSourceId = initialMediaSourceId
    )
    // Navigation data is keyed on playingItemId and is also cleared at the start of each load, so
    // a new item never shows the old item's neighbours.
    var prevEpisodeId by remember(playingItemId) { mutableStateOf<String?>(null) }
    var nextEpisodeId by remember(playingItemId) { mutableStateOf<String?>(null) }
    var seasonEpisodes by remember(playingItemId) { mutableStateOf<List<BaseItemDto>>(emptyList()) }
    // Stops and clears both players when the screen leaves or a different runtimeState instance
    // replaces this one.
    DisposableEffect(runtimeState) {
        onDispose {
            runtimeState.stopAndClearPlayers()
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            container.clearEmbyImageMemoryCache()
        }
    }
    // Also runs on first composition, so panels start closed for every item.
    LaunchedEffect(playingItemId) {
        chromeState.closePanels()
    }
    // Runs on first composition too. Switching engine stops the players of the engine no longer in
    // use and frees image memory.
    LaunchedEffect(engine) {
        runtimeState.stopInactivePlayers(engine)
        container.clearEmbyImageMemoryCache()
    }
    LaunchedEffect(settings.preferredPlayer) {
        engine = settings.preferredPlayer
    }
    // 选用 VLC 时延迟预热 libVLC，失败只记录日志。
    val prewarmDelayMs = if (engine == PlayerEngine.VLC) 120L else null
    LaunchedEffect(prewarmDelayMs, settings.vlcDecodeMode) {
        val delayMs = prewarmDelayMs ?: return@LaunchedEffect
        delay(delayMs)
        runCatching {
            withContext(Dispatchers.Default) {
                prewarmVlcRuntime(context, settings.vlcDecodeMode, enableHdrSmpteCorrection = false)
            }
        }.onFailure { e ->
            AppLog.w("Player", "VLC 预热失败: ${e.message}")
        }
    }
    LaunchedEffect(settings.exoAudioPreferSoftware) {
        exoAudioPreferSoftware = settings.exoAudioPreferSoftware
    }

    val overlayVisible = chromeState.overlayVisible
    val showEpisodeShelf = chromeState.showEpisodeShelf
    // Among enabled BackHandlers, the one composed last wins. So when the overlay and the shelf
    // are both open, the overlay handler below runs first.
    BackHandler(enabled = showEpisodeShelf) {
        chromeState.showEpisodeShelf = false
    }
    BackHandler(enabled = overlayVisible) {
        chromeState.closePickers()
    }
    val rootFocus = remember { FocusRequester() }
    val firstControlFocus = remember { FocusRequester() }
    // Waits 120 ms before asking for focus. runCatching absorbs the exception requestFocus throws
    // when the requester is not attached yet.
    LaunchedEffect(Unit) {
        delay(120L)
        runCatching { rootFocus.requestFocus() }
    }
    val hideControlsToRoot = remember(chromeState, rootFocus) { HideControlsToRootAction(chromeState, rootFocus) }

    // The root owns Back only when no overlay or shelf is open. Back then hides visible controls
    // first, and exits on the next press.
    val playerHasKeyOwner =
        !overlayVisible && !chromeState.showEpisodeShelf
    BackHandler(enabled = playerHasKeyOwner) {
        if (chromeState.controlsVisible) hideControlsToRoot() else onExit()
    }
    LaunchedEffect(overlayVisible) {
        if (overlayVisible) chromeState.revealForOverlay()
    }

    // Auto-hide timer. Any change of a key cancels and restarts the delay, so a controlsEpoch bump
    // restarts the countdown. The controls hide after 4500 ms while playing or 8000 ms while
    // paused. The timer does not start before Success, while an overlay or the shelf is open, when
    // the controls are already hidden, after a player error, or before the active engine's player
    // exists.
    LaunchedEffect(
        uiState,
        chromeState.controlsEpoch,
        overlayVisible,
        chromeState.showEpisodeShelf,
        engine,
        runtimeState.exoPlayer,
        runtimeState.vlcPlayer,
        runtimeState.exoIsPlaying,
        runtimeState.vlcIsPlaying,
        runtimeState.playerError,
    ) {
        if (uiState !is UiState.Success) return@LaunchedEffect
        if (overlayVisible) return@LaunchedEffect
        if (chromeState.showEpisodeShelf) return@LaunchedEffect
        if (!chromeState.controlsVisible) return@LaunchedEffect
        if (!runtimeState.playerError.isNullOrBlank()) return@LaunchedEffect
        val playerReady =
            when (engine) {
                PlayerEngine.EXO -> runtimeState.exoPlayer != null
                PlayerEngine.VLC -> runtimeState.vlcPlayer != null
            }
        if (!playerReady) return@LaunchedEffect
        delay(if (runtimeState.isPlaying(engine)) 4500L else 8000L)
        chromeState.controlsVisible = false
    }

    // When the controls hide, focus goes back to the root after 20 ms if Back hid them, and after
    // 80 ms otherwise. When the controls show again, the by-Back flag is cleared so the next hide
    // uses the 80 ms path.
    LaunchedEffect(chromeState.controlsVisible, chromeState.controlsHiddenByBack) {
        if (!chromeState.controlsVisible) {
            delay(if (chromeState.controlsHiddenByBack) 20L else 80L)
            runCatching { rootFocus.requestFocus() }
            return@LaunchedEffect
        }
        if (chromeState.controlsHiddenByBack) {
            chromeState.controlsHiddenByBack = false
        }
    }

    // Restarts when the user, item or api changes, and Compose cancels the earlier load. On 32-bit
    // processes the image memory cache is cleared first. State is reset before the request, so a
    // failed load never shows the previous item's navigation.
    LaunchedEffect(session.userId, playingItemId, api) {
        if (!Process.is64Bit()) {
            container.clearEmbyImageMemoryCache()
        }
        uiState = UiState.Loading
        runtimeState.clearPlayerError()
        prevEpisodeId = null
        nextEpisodeId = null
        seasonEpisodes = emptyList()
        try {
            val loaded = loadPlayerSession(
                api = api,
                userId = session.userId,
                playingItemId = playingItemId,
                serverBaseUrl = server.baseUrl,
                overrideIp = server.overrideIp,
                accessToken = session.accessToken,
                deviceId = settings.deviceId
            )
            prevEpisodeId = loaded.navigation.prevEpisodeId
            nextEpisodeId = loaded.navigation.nextEpisodeId
            seasonEpisodes = loaded.navigation.seasonEpisodes
            uiState = UiState.Success(loaded.payload)
        } catch (e: Exception) {
            // Called before logging, so a cancelled load is not turned into the Error state.
            rethrowIfCancellation(e)
            AppLog.e("Player", "准备播放失败", e)
            uiState = UiState.Error(mapContentLoadFailureMessage(e))
        }
    }

    val playerRootModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .then(
            rememberPlayerRootInteractionModifier(
                overlayVisible = overlayVisible,
                controlsVisible = chromeState.controlsVisible,
                showEpisodeShelf = chromeState.showEpisodeShelf,
                episodesAvailable = seasonEpisodes.isNotEmpty(),
                rootFocus = rootFocus,
                firstControlFocus = firstControlFocus,
                onTouchControls = chromeState::touchControls,
                onHideControlsByBack = hideControlsToRoot,
                onOpenEpisodeShelf = { chromeState.showEpisodeShelf = true },
                onRevealControlsAndTogglePlayback = {
                    rootTogglePlaybackAction.value?.invoke()
                        ?: chromeState.touchControls(true)
                },
                onQuickAdjustSeekBar = chromeState::requestSeekBarQuickAdjust,
            )
        )

    BoxWithConstraints(playerRootModifier) {
        val tvMetrics = LocalTvMetrics.current
        val stageHPad = tvMetrics.safePadH
        val stageVPad = tvMetrics.safePadV
        when (val state = uiState) {
            is UiState.Loading -> {
                TvxLoadingStage(
                    title = "加载播放器",
                    subtitle = "正在初始化",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = stageHPad, vertical = stageVPad)
                )
            }

            is UiState.Error -> {
                Column(Modifier.padding(horizontal = stageHPad, vertical = stageVPad)) {
                    Text("播放失败: ${state.message}")
                }
            }

            is UiState.Success -> {
                // The key can be null, and then there is no series preference at all. Otherwise
                // the in-session map is checked first, then the saved one.
                val currentSeriesPlaybackPreferenceKey = buildSeriesPlaybackPreferenceKey(
                    serverId = server.id,
                    userId = session.userId,
                    seriesId = state.value.seriesId
                )
                val seriesPlaybackPreference = currentSeriesPlaybackPreferenceKey?.let { key ->
                    inSessionSeriesPlaybackPreferences[key]
                        ?: settings.seriesPlaybackPreferenceByKey[key]
                }
                // The setters and callbacks wrap this screen's MutableStates, so updates from the
                // content recompose this screen: a new playingItemId, for example, restarts the
                // load effect above.
                PlayerPlaybackContent(
                    container = container,
                    settings = settings,
                    api = api,
                    okHttp = client,
                    imageLoader = imageLoader,
                    payload = state.value,
                    itemId = itemId,
                    playingItemId = playingItemId,
                    initialMediaSourceId = initialMediaSourceId,
                    engine = engine,
                    onEngineChange = PlayerEngineSetter(engineState),
                    exoAudioPreferSoftware = exoAudioPreferSoftware,
                    onExoAudioPreferSoftwareChange = ExoAudioPreferSoftwareSetter(exoAudioPreferSoftwareState),
                    runtimeState = runtimeState,
                    chromeState = chromeState,
                    trackSelectionState = trackSelectionState,
                    seriesPlaybackPreferenceKey = currentSeriesPlaybackPreferenceKey,
                    seriesPlaybackPreference = seriesPlaybackPreference,
                    onSeriesPlaybackPreferenceChange = SeriesPreferenceTransform(
                        settings,
                        scope,
                        inSessionSeriesPlaybackPreferencesState,
                        container,
                    ),
                    prevEpisodeId = prevEpisodeId,
                    nextEpisodeId = nextEpisodeId,
                    seasonEpisodes = seasonEpisodes,
                    onPlayingItemIdChange = PlayingItemSwitcher(
                        scope,
                        playingItemIdState,
                        pendingItemSwitchJob,
                        runtimeState,
                        engineState,
                        uiStateState,
                    ),
                    onRequestedWindowColorModeChange = RequestedWindowColorModeSetter(requestedWindowColorModeState),
                    lowEndUiDevice = lowEndUiDevice,
                    legacyHdrPipelineDevice = legacyHdrPipelineDevice,
                    effectiveSocks5Proxy = socks5ProxyConfig,
                    firstControlFocus = firstControlFocus,
                    maxHeight = maxHeight,
                    onRootTogglePlaybackActionChange = RootTogglePlaybackActionSetter(rootTogglePlaybackAction),
                    onExit = onExit,
                    onHideControlsToRoot = hideControlsToRoot,
                    onRetryPlaybackRequested = RetryPlaybackLambda(chromeState, runtimeState, scope, uiStateState),
                )
            }
        }
    }
}

/**
 * Hides the controls through the Back path, so the focus effect uses the short 20 ms delay, and
 * then moves focus to the root at once. A requestFocus failure is ignored.
 */
internal fun hideControlsToRoot(chromeState: PlayerChromeState, rootFocus: FocusRequester) {
    chromeState.hideControlsByBack()
    runCatching { rootFocus.requestFocus() }
}

// Reads and writes of the screen's states, for the callback classes that hold them.
internal fun getPlayingItemId(state: MutableState<String>): String = state.value
internal fun setPlayingItemId(state: MutableState<String>, value: String) { state.value = value }
internal fun getEngine(state: MutableState<PlayerEngine>): PlayerEngine = state.value
internal fun setEngine(state: MutableState<PlayerEngine>, value: PlayerEngine) { state.value = value }
internal fun setExoAudioPreferSoftware(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setUiState(state: MutableState<UiState<PlaybackPayload>>, value: UiState<PlaybackPayload>) { state.value = value }
internal fun getPendingItemSwitchJob(state: MutableState<Job?>): Job? = state.value
internal fun setPendingItemSwitchJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun getInSessionSeriesPlaybackPreferences(
    state: MutableState<Map<String, SeriesPlaybackPreference>>,
): Map<String, SeriesPlaybackPreference> = state.value
internal fun setInSessionSeriesPlaybackPreferences(
    state: MutableState<Map<String, SeriesPlaybackPreference>>,
    value: Map<String, SeriesPlaybackPreference>,
) { state.value = value }
internal fun setRequestedWindowColorMode(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setRootTogglePlaybackAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }

// A manual retry publishes the same payload again once Loading has been shown, so the playback
// content is composed afresh.
internal suspend fun loadPlaybackAgain(
    payload: PlaybackPayload,
    stateDelegate: MutableState<UiState<PlaybackPayload>>,
) {
    // If the coroutine is cancelled during this 100 ms pause, the payload is never published again
    // and the state stays as the caller left it.
    delay(100L)
    publishPayload(payload, stateDelegate)
}
