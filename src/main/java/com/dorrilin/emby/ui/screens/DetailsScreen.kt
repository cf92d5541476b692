/*
 * Shows the details page for one item in a TV layout, backed by a DetailsPayload held in state. It
 * first shows any copy from the screen cache, keyed by server, base URL, user and item, then
 * fetches from the server when that copy is missing or at least twelve minutes old. Each
 * successful fetch replaces the state and is queued for saving under the same cache key. A
 * lifecycle observer repeats the fetch on resume, throttled, and keeps the current content on
 * failure.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.tv.TvScaffold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 返回详情页时静默刷新的最小间隔。 */
private const val DETAILS_RETURN_REFRESH_MIN_GAP_MS = 1200L

@Composable
fun DetailsScreen(
    container: AppContainer,
    settings: AppSettings,
    itemId: String,
    onPlay: (String, String, Long) -> Unit,
    onOpenDetails: (String) -> Unit,
    onBack: () -> Unit,
) {
    val session = settings.session
    val server = settings.servers.find { it.id == session?.serverId }
    // The back handler is registered before the early return, so back still works on the empty
    // screen shown when there is no session or matching server.
    BackHandler(enabled = true, onBack = onBack)

    if (session == null || server == null) {
        TvScaffold(Modifier.fillMaxSize(), 980.dp) {}
        return
    }

    // Throws if the stored base URL cannot be normalized; it is recomputed only when that URL
    // changes.
    val baseUrl = remember(server.baseUrl) {
        requireNotNull(EmbyUrl.normalizeServerBaseUrl(server.baseUrl))
    }
    // A change in any key, such as the token, override IP, proxy bypass, device id, cache size or
    // proxy fingerprint, builds a new client, and the api and image loader below are rebuilt with
    // it.
    val embyClient = remember(
        server.id,
        server.baseUrl,
        session.accessToken,
        server.overrideIp,
        server.bypassSocks5Proxy,
        settings.deviceId,
        settings.maxCacheMb,
        settings.socks5ProxyFingerprint(),
    ) {
        container.getEmbyOkHttp(
            settings,
            server,
            session,
            maxCacheMb = settings.maxCacheMb,
        )
    }
    val api = remember(server.id, embyClient) {
        EmbyApi.create(container.json, server, embyClient)
    }
    val embyImageLoader = remember(server.id, embyClient, settings.maxCacheMb) {
        container.getEmbyImageLoader(
            settings,
            server,
            session,
            maxCacheMb = settings.maxCacheMb,
        )
    }

    var state by remember { mutableStateOf<UiState<DetailsPayload>>(UiState.Loading) }
    val scope = rememberCoroutineScope()
    // Keyed on the item, so opening another item starts at the top of the list.
    val detailsListState = remember(itemId) { LazyListState() }
    val performanceMode = remember { DeviceProfile.isPerformanceConstrainedDevice() }
    val similarLimit = remember { DeviceProfile.detailsSimilarLimit() }
    // Starts at 0 for each server, user and item, so the first resume is never throttled.
    val lastDetailsReturnRefreshAt = remember(server.id, session.userId, itemId) { mutableStateOf(0L) }
    val detailsCacheKey = remember(server.id, server.baseUrl, session.userId, itemId) {
        buildDetailsCacheKey(server.id, server.baseUrl, session.userId, itemId)
    }

    LaunchedEffect(api, session.userId, itemId, similarLimit, detailsCacheKey) {
        // Any failure while reading the cache counts as a miss.
        val cached = runCatching {
            container.screenCache.load("details", detailsCacheKey, DetailsPayload.serializer())
        }.getOrNull()
        if (cached != null) {
            state = UiState.Success(cached.value)
        } else {
            state = UiState.Loading
        }
        val now = System.currentTimeMillis()
        // 缓存 12 分钟内视为新鲜，不再联网拉取
        val cacheFresh = cached != null && now - cached.savedAtMs < 12 * 60_000L
        // For example, a copy saved 11 minutes ago (660000 ms < 720000 ms) is shown without a
        // fetch, while one saved 13 minutes ago is shown and then refetched.
        if (!cacheFresh) {
            runCatching {
                fetchDetailsPayload(api, session.userId, itemId, similarLimit)
            }.onSuccess { payload ->
                state = UiState.Success(payload)
                container.screenCache.scheduleSave(
                    namespace = "details",
                    key = detailsCacheKey,
                    value = payload,
                    serializer = DetailsPayload.serializer(),
                )
            }.onFailure {
                // Cancellation is rethrown so that a restarted or left effect stops here instead
                // of turning into an error state.
                rethrowIfCancellation(it)
                // When cached content is on screen, a failed fetch leaves that content in place.
                if (cached == null) state = UiState.Error(mapContentLoadFailureMessage(it))
            }
        }
    }
    val detailLifecycleOwner = LocalLifecycleOwner.current
    // Changing any key removes the old observer and adds a new one, so the refresh always uses the
    // current api and item.
    DisposableEffect(detailLifecycleOwner, api, session.userId, itemId, similarLimit, detailsCacheKey) {
        // 页面恢复时静默刷新详情，失败时保留当前内容
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val now = System.currentTimeMillis()
            // Adding the observer to an already resumed lifecycle delivers ON_RESUME at once, so
            // this also runs on first display. For example, a second resume 1000 ms after the last
            // refresh is skipped because 1000 < 1200.
            if (now - lastDetailsReturnRefreshAt.value < DETAILS_RETURN_REFRESH_MIN_GAP_MS) return@LifecycleEventObserver
            lastDetailsReturnRefreshAt.value = now
            // The job runs in the composition's scope, so it is cancelled when the screen leaves
            // composition, and it starts 250 ms after the resume.
            scope.launch {
                delay(250)
                runCatching {
                    fetchDetailsPayload(api, session.userId, itemId, similarLimit)
                }.onSuccess { payload ->
                    state = UiState.Success(payload)
                    container.screenCache.scheduleSave(
                        namespace = "details",
                        key = detailsCacheKey,
                        value = payload,
                        serializer = DetailsPayload.serializer(),
                    )
                }.onFailure {
                    // Other failures are ignored, and the state keeps whatever was last shown.
                    rethrowIfCancellation(it)
                }
            }
        }
        detailLifecycleOwner.lifecycle.addObserver(observer)
        onDispose { detailLifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Loading shows an empty scaffold, and any other UiState variant renders nothing.
    when (val s = state) {
        UiState.Loading -> TvScaffold(Modifier.fillMaxSize(), 980.dp) {}
        is UiState.Error -> TvScaffold(Modifier.fillMaxSize(), 980.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("加载失败: ${s.message}")
            }
        }
        is UiState.Success -> Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Besides the payload fields, the content gets the api and image loader for its own
            // requests, and the navigation callbacks unchanged.
            DetailsDemoContent(
                api = api,
                userId = session.userId,
                item = s.value.item,
                children = s.value.children,
                seasonSiblings = s.value.seasonSiblings,
                episodeSiblings = s.value.episodeSiblings,
                playbackInfo = s.value.playbackInfo,
                nextUp = s.value.nextUp,
                similar = s.value.similar,
                baseUrl = baseUrl,
                embyImageLoader = embyImageLoader,
                performanceMode = performanceMode,
                onPlay = onPlay,
                onOpenDetails = onOpenDetails,
            )
        }
        else -> Unit
    }
}
