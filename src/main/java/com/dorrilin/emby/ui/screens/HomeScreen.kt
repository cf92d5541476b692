/*
 * Builds the TV home screen and keeps it filled: a snapshot read from container.homeCache is shown
 * first, then refreshHomeRoot fetches resume items and library views from the server. Each view's
 * latest row loads through loadRowForView, and its hero items load through prefetchHeroItems. Both
 * loaders write into Compose state maps (rowCache, heroCache) and merge their results into one
 * shared HomeCacheSnapshot under cacheMutex before scheduling a disk save. Focus moves go through
 * launchHomeFocusMove, which scrolls the lazy column to a fixed slot and then retries
 * requestFocus. Hero items that arrive while canApplyPendingHeroUpdates says no are parked in
 * pendingHeroEntriesByViewId instead of replacing what is on screen.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.CachedRow
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxLoadingStage
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.TvUiProfile
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Home: the cached snapshot first, then the server's resume items and views; the hero carousel,
 * the resume row, the library covers and one latest row per library shown on home.
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    settings: AppSettings,
    restoreFocusTarget: HomeFocusRestoreTarget?,
    onRestoreFocusConsumed: () -> Unit,
    onOpenDetails: (String, String) -> Unit,
    onOpenBrowse: (String, String, String) -> Unit,
    onOpenLibrary: (String, String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The session picks its server by id; with no session, or no stored server matching its
    // serverId, only an empty scaffold is shown and nothing below runs.
    val session = settings.session
    val server = settings.servers.firstOrNull { it.id == session?.serverId }
    if (session == null || server == null) {
        TvScaffold {}
        return
    }
    // requireNotNull throws if the stored base URL cannot be normalized, so a malformed server URL
    // fails here rather than producing broken image links later.
    val baseUrl = remember(server.baseUrl) { requireNotNull(EmbyUrl.normalizeServerBaseUrl(server.baseUrl)) }
    // The HTTP client is rebuilt whenever the server, its URL, the access token, the device id or
    // the cache size changes. The api and image loader below are keyed on this client, so they
    // follow it.
    val embyClient = remember(server.id, server.baseUrl, session.accessToken, settings.deviceId, settings.maxCacheMb) {
        container.getEmbyOkHttp(settings, server, session, maxCacheMb = settings.maxCacheMb)
    }
    val api = remember(server.id, embyClient) { EmbyApi.create(container.json, server, embyClient) }
    val imageLoader = remember(server.id, embyClient, settings.maxCacheMb) {
        container.getEmbyImageLoader(settings, server, session, maxCacheMb = settings.maxCacheMb)
    }
    val ctx = LocalContext.current
    val tv = LocalTvMetrics.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered without keys, so the device check runs once for the life of this composition.
    val lowEndUiDevice = remember { DeviceProfile.isLowEndUiDevice() }
    // Keyed on server and user, so switching account starts again from Loading with no snapshot
    // instead of showing the previous user's home.
    val uiState = remember(server.id, session.userId) { mutableStateOf<UiState<HomePayload>>(UiState.Loading) }
    val diskSnapshot = remember(server.id, session.userId) { mutableStateOf<HomeCacheSnapshot?>(null) }
    // Serializes refreshHomeRoot, so the first load and a refresh on return to home never
    // interleave their reads and writes of uiState and the snapshot.
    val homeRootRefreshMutex = remember { Mutex() }
    // Guards every read-modify-write of diskSnapshot. Row, hero and root loads each copy the
    // current snapshot and add their part, and without this lock one could overwrite another's
    // additions.
    val cacheMutex = remember { Mutex() }
    // These SnapshotStateMaps are observed by Compose, so a new hero or row entry recomposes
    // whatever reads it.
    val heroCache = remember { mutableStateMapOf<String, CachedHeroItems>() }
    val pendingHeroEntriesByViewId = remember { mutableStateMapOf<String, CachedHeroItems>() }
    val heroLoadStateByViewId = remember { mutableStateMapOf<String, HeroLoadState>() }
    val rowCache = remember { mutableStateMapOf<String, RowState>() }
    val viewRowHasFocusById = remember { mutableStateMapOf<String, Boolean>() }
    // Plain maps, not observed by Compose: they only hold per-view mutexes, focus requesters and
    // list states, which are created in the loop over visibleViews below.
    val rowLoadMutexByViewId = remember { mutableMapOf<String, Mutex>() }
    val heroLoadMutexByViewId = remember { mutableMapOf<String, Mutex>() }
    val libraryCardFocusByViewId = remember { mutableMapOf<String, FocusRequester>() }
    val viewRowFirstFocusById = remember { mutableMapOf<String, FocusRequester>() }
    val viewRowListStateById = remember { mutableMapOf<String, LazyListState>() }
    val topBarHomeFocus = remember { FocusRequester() }
    val topBarSearchFocus = remember { FocusRequester() }
    val topBarLogsFocus = remember { FocusRequester() }
    val topBarSettingsFocus = remember { FocusRequester() }
    val heroPlayFocus = remember { FocusRequester() }
    val heroDetailsFocus = remember { FocusRequester() }
    val resumeRowFirstFocus = remember { FocusRequester() }
    // Remembers whether Play or Details last had focus in the hero, so a move back up lands on the
    // same button.
    val lastHeroFocusTarget = remember { mutableStateOf(HomeHeroFocusTarget.PLAY) }
    // The place focus last was; it is encoded into the details and browse routes so the screen can
    // restore focus there on return.
    val lastFocusedHomeTarget = remember { mutableStateOf<HomeFocusRestoreTarget>(HomeFocusRestoreTarget.HeroPlay) }
    val heroSlideIndex = remember { mutableStateOf(0) }
    // Time in ms of the last user step or selection; 0 until the user first acts. Auto-rotation
    // and the deferral of hero updates both read it.
    val lastUserSelectAt = remember { mutableStateOf(0L) }
    val heroChromeHasFocus = remember { mutableStateOf(false) }
    val heroActionHasFocus = remember { mutableStateOf(false) }
    val resumeRowHasFocus = remember { mutableStateOf(false) }
    val resumeFirstItemHasFocus = remember { mutableStateOf(false) }
    val libraryRowHasFocus = remember { mutableStateOf(false) }
    val selectedViewIndex = remember { mutableStateOf(0) }
    // The running focus-move coroutine and its tag; launchHomeFocusMove cancels the old job before
    // starting a new one.
    val focusMoveJob = remember { mutableStateOf<Job?>(null) }
    val focusMoveTag = remember { mutableStateOf<String?>(null) }
    val resumeFocusJob = remember { mutableStateOf<Job?>(null) }
    val hasSeenInitialHomeResume = remember { mutableStateOf(false) }
    val lastHomeReturnRefreshAt = remember { mutableStateOf(0L) }
    val heroBootstrapState = remember { mutableStateOf(HeroBootstrapState.Idle) }
    val listState = rememberLazyListState()
    val resumeRowListState = rememberLazyListState()
    val libraryRowListState = rememberLazyListState()
    // Derived states recompute only when the state they read changes, so readers of these flags
    // recompose only when a flag's value actually flips.
    val hasDisplayedRealHero = remember { derivedStateOf(HasDisplayedRealHero(heroCache)) }
    val contentRowsHaveFocus = remember { derivedStateOf(ContentRowsHaveFocus(viewRowHasFocusById)) }
    val heroAutoRotateEnabled = remember { derivedStateOf(HeroAutoRotateEnabled(listState)) }

    // The payload is null while loading or on error, so the lists below are empty in those states.
    val payload = (uiState.value as? UiState.Success)?.value
    val resumeItems = payload?.resume?.items.orEmpty()
    val allViews = payload?.views?.items.orEmpty()
    // Libraries switched off for this server in settings get no cover, row or hero slide.
    val disabledViews = settings.carouselDisabledViewsByServer[server.id].orEmpty()
    // Remembered on both inputs, so the filtered list keeps its identity across recompositions and
    // the effects keyed on it do not restart needlessly.
    val visibleViews = remember(allViews, disabledViews) { allViews.filter { it.id !in disabledViews } }
    val carouselViews = visibleViews
    // Runs during composition so that every visible view has its row and hero mutex, focus
    // requesters and row list state before its row is composed. Entries of views that disappear
    // are dropped by pruneRemovedViewState.
    visibleViews.forEach { view ->
        rowLoadMutexByViewId.getOrPut(view.id) { Mutex() }
        heroLoadMutexByViewId.getOrPut(view.id) { Mutex() }
        libraryCardFocusByViewId.getOrPut(view.id) { FocusRequester() }
        viewRowFirstFocusById.getOrPut(view.id) { FocusRequester() }
        viewRowListStateById.getOrPut(view.id) { LazyListState() }
    }
    // Rebuilt when carouselViews changes, and also when any heroCache entry read by
    // buildHomeHeroEntries changes, because the read happens inside derivedStateOf.
    val heroEntries by remember(carouselViews) {
        derivedStateOf { buildHomeHeroEntries(carouselViews, heroCache, HOME_HERO_MAX_ENTRIES) }
    }
    // Wraps the entries in a State so that callbacks such as stepHeroSlide read the current list
    // at call time rather than a list captured when the callback was created.
    val latestHeroEntriesState = remember(carouselViews) { derivedStateOf { heroEntries } }
    // Null when the selected index is past the end, for example right after a library is disabled
    // and before the index is reset.
    val selectedView = carouselViews.getOrNull(selectedViewIndex.value)
    // Every details navigation carries the focus target encoded as a string, so returning to home
    // can put focus back where it was.
    val openDetails = { itemId: String, target: HomeFocusRestoreTarget ->
        onOpenDetails(itemId, encodeHomeFocusRestoreTarget(target))
    }

    // First load: shows the spinner only when no cached views exist, and is restarted if the api
    // or the user changes.
    LaunchedEffect(api, session.userId) {
        refreshHomeRoot(homeRootRefreshMutex, diskSnapshot, container, server, session, uiState, api, cacheMutex, forceRefresh = false, showLoading = true)
    }
    // Once the disk snapshot is read, its heroes and rows fill what the screen has not loaded yet.
    LaunchedEffect(diskSnapshot.value != null) {
        // Keyed on a boolean, so the restore runs when the snapshot first becomes available and
        // again only if it goes back to null, not on every snapshot write.
        HomeDiskSnapshotRestore(diskSnapshot, heroCache, HOME_HERO_MAX_ENTRIES, heroLoadStateByViewId, pendingHeroEntriesByViewId, rowCache)(this)
    }
    // payload is the value captured at this composition; until the first Success the effect does
    // nothing, and it runs again once the views arrive.
    LaunchedEffect(visibleViews) {
        // Order matters: stale per-view state is pruned and the selection clamped before the hero
        // bootstrap and prefetch read them.
        if (payload == null) return@LaunchedEffect
        homeDataLog(resumeItems, visibleViews, allViews)
        pruneRemovedViewState(visibleViews, heroCache, heroLoadStateByViewId, pendingHeroEntriesByViewId, rowCache, rowLoadMutexByViewId, heroLoadMutexByViewId, libraryCardFocusByViewId, viewRowFirstFocusById, viewRowListStateById, viewRowHasFocusById)
        resetSelectedViewIndexIfOutOfRange(carouselViews, selectedViewIndex)
        heroBootstrapEffect(carouselViews, diskSnapshot.value?.heroEntriesByViewId.orEmpty().isNotEmpty(), selectedView, hasDisplayedRealHero, heroBootstrapState, heroLoadMutexByViewId, heroCache, heroLoadStateByViewId, api, session, HOME_HERO_MAX_ENTRIES, pendingHeroEntriesByViewId, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, cacheMutex, container, server, diskSnapshot, selectedViewIndex)
        prefetchHeroViews(carouselViews, HOME_HERO_MAX_ENTRIES, selectedViewIndex, heroLoadMutexByViewId, heroCache, heroLoadStateByViewId, api, session, pendingHeroEntriesByViewId, hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, cacheMutex, container, server, diskSnapshot, lowEndUiDevice)
    }
    // Reruns on every selection change, so rows around the new selection are prefetched and its
    // hero is refreshed. The first argument tells refreshSelectedHeroView whether the bootstrap
    // has not yet completed.
    LaunchedEffect(carouselViews, selectedViewIndex.value) {
        prefetchCarouselRows(carouselViews, selectedViewIndex, lowEndUiDevice, rowLoadMutexByViewId, rowCache, api, session, cacheMutex, container, server, diskSnapshot)
        refreshSelectedHeroView(heroBootstrapState.value != HeroBootstrapState.Complete, selectedView, heroCache, lowEndUiDevice, carouselViews, selectedViewIndex, HOME_HERO_MAX_ENTRIES, heroLoadMutexByViewId, heroLoadStateByViewId, api, session, HOME_HERO_MAX_ENTRIES, pendingHeroEntriesByViewId, hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, cacheMutex, container, server, diskSnapshot)
    }
    // Keyed on the map's size, so it reruns when pending entries are added or removed, not when an
    // existing view's pending entry is replaced.
    LaunchedEffect(pendingHeroEntriesByViewId.size) {
        applyPendingHeroEntries(this, pendingHeroEntriesByViewId, hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, heroCache, heroLoadStateByViewId)
    }
    // Changing entries restarts this effect, which cancels the previous auto-rotation coroutine
    // and clamps the slide index before rotation starts again.
    LaunchedEffect(heroEntries) {
        heroSlideIndexClamp(heroEntries, heroSlideIndex)
        logHeroEntries(heroEntries)
        heroAutoRotate(this, heroEntries, heroAutoRotateEnabled, heroChromeHasFocus, libraryRowHasFocus, resumeRowHasFocus, resumeFirstItemHasFocus, contentRowsHaveFocus, lastUserSelectAt, heroSlideIndex)
    }
    // The collector is restarted whenever resume items or the visible views change, because both
    // shift the slot of each view row.
    LaunchedEffect(resumeItems, visibleViews) {
        HomeScreenLatestCollector(resumeItems, listState, visibleViews, lowEndUiDevice, rowLoadMutexByViewId, rowCache, api, session, cacheMutex, container, server, diskSnapshot).collect()
    }

    // The screen's body follows uiState: a loading stage, an error with sign-out, or the full home
    // list.
    TvScaffold {
        when (val state = uiState.value) {
            // Shown only while no cached views exist, since refreshHomeRoot shows cached views as
            // Success before fetching.
            UiState.Loading -> TvxLoadingStage(title = "正在加载首页")
            is UiState.Error -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The error message comes from mapContentLoadFailureMessage; signing out is the
                // only action offered here.
                Text(state.message, style = MaterialTheme.typography.titleMedium)
                Button(onClick = onSignOut) { Text("退出登录") }
            }
            is UiState.Success -> BoxWithConstraints(Modifier.fillMaxSize()) {
                // Recreated when the lifecycle owner, the views, the resume items or the restore
                // target change; the focus delay is 260 ms on low-end devices and 180 ms
                // otherwise.
                DisposableEffect(lifecycleOwner, visibleViews, resumeItems, restoreFocusTarget) {
                    HomeResumeEffect(lifecycleOwner, scope, resumeFocusJob, if (lowEndUiDevice) 260L else 180L, restoreFocusTarget, lowEndUiDevice, onRestoreFocusConsumed, visibleViews, server, session, carouselViews, heroDetailsFocus, heroPlayFocus, focusMoveJob, listState, this@BoxWithConstraints, heroActionHasFocus, heroChromeHasFocus, resumeItems, focusMoveTag, resumeRowFirstFocus, resumeRowListState, resumeRowHasFocus, resumeFirstItemHasFocus, libraryRowListState, selectedViewIndex, libraryCardFocusByViewId, libraryRowHasFocus, rowCache, viewRowFirstFocusById, viewRowListStateById, viewRowHasFocusById, hasSeenInitialHomeResume, lastHomeReturnRefreshAt, homeRootRefreshMutex, diskSnapshot, container, uiState, api, cacheMutex, HOME_HERO_MAX_ENTRIES, heroLoadMutexByViewId, heroCache, heroLoadStateByViewId, HOME_HERO_MAX_ENTRIES, pendingHeroEntriesByViewId, hasDisplayedRealHero, contentRowsHaveFocus, lastUserSelectAt, rowLoadMutexByViewId)(this)
                }
                // The hero takes 72% of the available height; for example, a 1080 px tall box
                // gives a hero about 778 px high.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    content = HomeScreenLazyContent(
                        resumeItems, visibleViews, maxHeight * 0.72f, baseUrl, imageLoader, selectedView, heroEntries,
                        topBarHomeFocus, topBarSearchFocus, topBarLogsFocus, topBarSettingsFocus, heroPlayFocus, heroDetailsFocus,
                        lastHeroFocusTarget, lastFocusedHomeTarget, onOpenSearch, onOpenSettings, openDetails,
                        // A library cover leaves its row as the focus target; it opens the library, the
                        // hero opens the view and keeps its own restore target.
                        { id, title ->
                            when (val target = lastFocusedHomeTarget.value) {
                                is HomeFocusRestoreTarget.LibraryRow -> onOpenLibrary(id, title)
                                else -> onOpenBrowse(id, title, encodeHomeFocusRestoreTarget(target))
                            }
                        },
                        // Home has no player route of its own: play opens the item's details.
                        { id, _, target -> openDetails(id, target) },
                        latestHeroEntriesState, heroSlideIndex, lastUserSelectAt, heroChromeHasFocus, heroActionHasFocus, ctx, scope, api, session,
                        heroCache, pendingHeroEntriesByViewId, rowCache, cacheMutex, container, server, diskSnapshot, uiState, focusMoveJob, focusMoveTag,
                        lowEndUiDevice, resumeRowFirstFocus, listState, resumeRowListState, this, resumeRowHasFocus, resumeFirstItemHasFocus,
                        libraryRowListState, selectedViewIndex, libraryCardFocusByViewId, libraryRowHasFocus, viewRowFirstFocusById,
                        viewRowListStateById, viewRowHasFocusById, tv, heroEntries.getOrNull(heroSlideIndex.value), tv.safePadH, tv.itemGap,
                        carouselViews, tv.posterW,
                    ),
                )
            }
        }
    }
}

// Shows the cached home snapshot first, then reloads resume items and library views from the
// server unless the cached resume list is recent and non-empty and no refresh is forced.
private suspend fun refreshHomeRoot(
    mutex: Mutex,
    snapshotState: MutableState<HomeCacheSnapshot?>,
    container: AppContainer,
    server: StoredServer,
    session: StoredSession,
    homeState: MutableState<UiState<HomePayload>>,
    api: EmbyApi,
    saveMutex: Mutex,
    forceRefresh: Boolean,
    showLoading: Boolean
) {
    // The whole refresh holds the root mutex, including the network calls, so a second refresh
    // waits and then sees the snapshot and state the first one left.
    mutex.withLock {
        // The in-memory snapshot is preferred; only when it is null is the disk cache read, and a
        // failed disk read counts as no snapshot.
        val saved = readSnapshot(snapshotState) ?: runCatching {
            container.homeCache.load(server.id, session.userId, server.baseUrl)
        }.getOrNull()
        // Stored even when null, so the restore effect keyed on the snapshot being present can
        // fire once a snapshot exists.
        snapshotState.value = saved
        // Cached views are shown at once, but only when nothing has been shown yet, so a refresh
        // never replaces live data with older cached data.
        saved?.let { snapshot ->
            snapshot.views.takeIf { views ->
                views != null && readHomeState(homeState) !is UiState.Success
            }?.let {
                writeHomeState(
                    homeState,
                    UiState.Success(HomePayload(snapshot.resume, it))
                )
            }
        }

        // The cache counts as fresh for 1,080,000 ms (18 minutes) after it was saved, and only if
        // it has at least one resume item. For example, a snapshot saved 10 minutes ago with
        // resume items skips the network unless forceRefresh is set.
        val now = System.currentTimeMillis()
        val cacheFresh = saved?.let { snapshot ->
            now - snapshot.savedAtMs < 1_080_000L &&
                !snapshot.resume?.items.isNullOrEmpty()
        } ?: false
        if (!forceRefresh && cacheFresh) return@withLock

        // The loading stage replaces the screen only when there are no cached views to show in the
        // meantime; a refresh on return passes showLoading = false.
        if (showLoading && saved?.views == null) {
            writeHomeState(homeState, UiState.Loading)
        }
        // Resumable items, then recently played items, are fetched and merged into one resume list
        // before the views are requested; any failure skips the rest.
        runCatching {
            val resume = fetchRecentResumableItems(api, session.userId)
            val recentlyPlayed = fetchRecentPlayedItems(api, session.userId)
            val mergedResume = mergeRecentPlaybackItems(resume, recentlyPlayed)
            val views = api.getViews(
                session.userId,
                "ImageTags,BackdropImageTags,PrimaryImageAspectRatio,CollectionType"
            )
            // Copying the current snapshot keeps the rows and hero entries that other loaders have
            // already stored in it; only views, resume and the save time are replaced.
            val fetchedAt = System.currentTimeMillis()
            saveMutex.withLock {
                val displaySnapshot = (readSnapshot(snapshotState) ?: HomeCacheSnapshot(savedAtMs = fetchedAt)).copy(
                    savedAtMs = fetchedAt,
                    views = views,
                    resume = mergedResume
                )
                // The in-memory snapshot is updated at once, and the disk save is only scheduled
                // with a 120 ms delay.
                writeSnapshot(snapshotState, displaySnapshot)
                container.homeCache.scheduleSave(
                    serverId = server.id,
                    userId = session.userId,
                    serverBaseUrl = server.baseUrl,
                    snapshot = displaySnapshot,
                    delayMs = 120L
                )
            }
            // Written outside the save lock, after the snapshot already holds the same views and
            // resume list.
            writeHomeState(homeState, UiState.Success(HomePayload(mergedResume, views)))
        }.onFailure { error ->
            rethrowIfCancellation(error)

            // An error replaces the screen only when nothing is shown: no cached views and no
            // Success yet. A failed refresh after data has been shown leaves the page as it is.
            if (saved?.views == null && readHomeState(homeState) !is UiState.Success) {
                writeHomeState(
                    homeState,
                    UiState.Error(mapContentLoadFailureMessage(error))
                )
            }
        }
    }
}

/**
 * Writes to these states recompose their readers; reads return the current value at call time.
 */
private fun writeHomeState(
    state: MutableState<UiState<HomePayload>>,
    value: UiState<HomePayload>
) {
    state.value = value
}

private fun writeSnapshot(
    state: MutableState<HomeCacheSnapshot?>,
    value: HomeCacheSnapshot?
) {
    state.value = value
}

private fun readHomeState(state: MutableState<UiState<HomePayload>>): UiState<HomePayload> = state.value

private fun readSnapshot(state: MutableState<HomeCacheSnapshot?>): HomeCacheSnapshot? = state.value

private fun readLong(state: MutableState<Long>): Long = state.value

private fun writeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Debug log line under the home focus tag, prefixed with the server and user ids; either may be
 * null.
 */
internal fun focusLog(server: StoredServer?, session: StoredSession?, message: String) {
    AppLog.d(HOME_FOCUS_LOG_TAG, "server=${server?.id} user=${session?.userId} $message")
}

// A row can take focus while it is loading (its placeholders are focusable) or once it has items;
// a loaded empty row is not shown.
private fun hasFocusableHomeRow(view: BaseItemDto, rowCache: Map<String, RowState>): Boolean {
    val row = rowCache[view.id]
    return row == null || row.loading || row.items.isNotEmpty()
}

/**
 * Null when no view has a row that can take focus.
 */
internal fun firstViewIndexWithFocusableRow(views: List<BaseItemDto>, rowCache: Map<String, RowState>): Int? =
    views.indices.firstOrNull { hasFocusableHomeRow(views[it], rowCache) }

/**
 * Searches only after index; for example, index 1 with four views checks views 2 and 3 and returns
 * null when neither row can take focus.
 */
internal fun nextViewIndexWithFocusableRow(views: List<BaseItemDto>, rowCache: Map<String, RowState>, index: Int): Int? =
    (index + 1 until views.size).firstOrNull { hasFocusableHomeRow(views[it], rowCache) }

/**
 * The range check lets an index at or past the end still search downward; for example, index 5
 * with three views skips 4 and 3 and starts at view 2.
 */
internal fun prevViewIndexWithFocusableRow(views: List<BaseItemDto>, rowCache: Map<String, RowState>, index: Int): Int? =
    (index - 1 downTo 0).firstOrNull { it in views.indices && hasFocusableHomeRow(views[it], rowCache) }

// Lazy column slots: hero 0, resume row 1 when shown, then the library covers, then one per view.
private fun homeLibrarySlot(resumeItems: List<BaseItemDto>): Int = if (resumeItems.isNotEmpty()) 2 else 1

// Scrolls the home column to the slot, then asks the requester for focus once the slot is composed.
// A newer move cancels the one still running.
private fun launchHomeFocusMove(
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>?,
    tag: String,
    listState: LazyListState,
    slot: Int,
    lowEndUiDevice: Boolean,
    target: suspend () -> FocusRequester?,
): Boolean {
    // Cancelling the running move first means only the latest request scrolls and takes focus.
    focusMoveJob.value?.cancel()
    // The entry move passes null here, so it leaves the last tag unchanged.
    focusMoveTag?.value = tag
    focusMoveJob.value = scope.launch {
        listState.tvSmoothScrollToItem(slot, lowEndUiDevice)
        // The requester may still be null, or requestFocus may throw, until the slot's content is
        // composed; up to ten tries 32 ms apart (about 320 ms plus the time target takes) cover
        // that. After ten failures the move ends silently.
        repeat(10) {
            val requester = target()
            if (requester != null && runCatching { requester.requestFocus() }.isSuccess) return@launch
            delay(32)
        }
    }
    // Always true once the job is launched; whether focus actually landed is checked afterwards,
    // for example by awaitAnyHomeFocus in restoreHomeFocus.
    return true
}

internal fun focusViewRowFromContent(
    views: List<BaseItemDto>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    server: StoredServer?,
    session: StoredSession?,
    resumeItems: List<BaseItemDto>,
    lowEndUiDevice: Boolean,
    rowCache: SnapshotStateMap<String, RowState>,
    resumeRowFirstFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    viewRowFirstFocusById: Map<String, FocusRequester>,
    viewRowListStateById: Map<String, LazyListState>,
    listState: LazyListState,
    configuration: BoxWithConstraintsScope,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    libraryRowListState: LazyListState,
    selectedViewIndex: MutableState<Int>,
    libraryCardFocusByViewId: Map<String, FocusRequester?>,
    libraryRowHasFocus: MutableState<Boolean>,
    viewIndex: Int,
    transitionTag: String,
    focusColumn: Boolean,
): Boolean {
    // False for an out-of-range index, including the -1 that restoreHomeFocus gets when the target
    // view is gone.
    val view = views.getOrNull(viewIndex) ?: return false
    focusLog(server, session, "$transitionTag viewRow viewId=${view.id}")
    // View rows sit after the library covers: with resume items shown, view 0 is at slot 2 + 1 + 0
    // = 3; without them it is at 2.
    return launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, transitionTag, listState, homeLibrarySlot(resumeItems) + 1 + viewIndex, lowEndUiDevice) {
        // focusColumn enters the row at its first poster.
        if (focusColumn) viewRowListStateById[view.id]?.scrollToItem(0)
        viewRowFirstFocusById[view.id]
    }
}

internal fun focusLibraryRowFromContent(
    visibleViews: List<BaseItemDto>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    server: StoredServer?,
    session: StoredSession?,
    resumeItems: List<BaseItemDto>,
    lowEndUiDevice: Boolean,
    libraryRowListState: LazyListState,
    heroPlayFocus: FocusRequester,
    selectedViewIndex: MutableState<Int>,
    libraryCardFocusByViewId: Map<String, FocusRequester?>,
    listState: LazyListState,
    configuration: BoxWithConstraintsScope,
    libraryRowHasFocus: MutableState<Boolean>,
    transitionTag: String,
    focusColumn: Boolean,
): Boolean {
    // With no views there are no library cards to focus.
    if (visibleViews.isEmpty()) return false
    // The selected library's card takes focus.
    val index = selectedViewIndex.value.coerceIn(0, visibleViews.lastIndex)
    focusLog(server, session, "$transitionTag libraryRow index=$index")
    return launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, transitionTag, listState, homeLibrarySlot(resumeItems), lowEndUiDevice) {
        // The library strip is scrolled to the card first, so its requester is attached before
        // focus is requested.
        if (focusColumn) libraryRowListState.tvSmoothScrollToItem(index, lowEndUiDevice)
        libraryCardFocusByViewId[visibleViews[index].id]
    }
}

internal fun focusResumeRowFromContent(
    resumeItems: List<BaseItemDto>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    server: StoredServer?,
    session: StoredSession?,
    lowEndUiDevice: Boolean,
    resumeRowFirstFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    listState: LazyListState,
    resumeRowListState: LazyListState,
    configuration: BoxWithConstraintsScope,
    resumeRowHasFocus: MutableState<Boolean>,
    resumeFirstItemHasFocus: MutableState<Boolean>,
    transitionTag: String,
    focusColumn: Boolean,
): Boolean {
    // An empty resume row is not shown, so there is nothing to move to.
    if (resumeItems.isEmpty()) return false
    focusLog(server, session, "$transitionTag resumeRow")
    // The resume row is always slot 1, right below the hero.
    return launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, transitionTag, listState, 1, lowEndUiDevice) {
        // With focusColumn the row's scroll state is reset before its first item is asked for
        // focus; restoring passes false and keeps the row where it was.
        if (focusColumn) ResumeRowStateReset(resumeRowListState, lowEndUiDevice).run()
        resumeRowFirstFocus
    }
}

internal fun focusHeroPrimaryFromContent(
    heroDetailsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    lowEndUiDevice: Boolean,
    listState: LazyListState,
    server: StoredServer?,
    session: StoredSession?,
    thisBoxWithConstraints: BoxWithConstraintsScope,
    heroActionHasFocus: MutableState<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
): Boolean {
    // Logs the hero button that focus will return to before the move starts.
    focusLog(server, session, "heroPrimary target=${lastHeroFocusTarget.value}")
    // The hero action that last had focus takes it back.
    return launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, "heroPrimary", listState, 0, lowEndUiDevice) {
        if (lastHeroFocusTarget.value == HomeHeroFocusTarget.DETAILS) heroDetailsFocus else heroPlayFocus
    }
}

internal fun requestHomeEntryFocus(
    carouselViews: List<BaseItemDto>,
    heroDetailsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    server: StoredServer?,
    session: StoredSession?,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    boxWithConstraints: BoxWithConstraintsScope,
    heroActionHasFocus: MutableState<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
): Boolean {
    focusLog(server, session, "entryFocus views=${carouselViews.size}")
    // Passes no tag, so the entry move does not overwrite focusMoveTag; focus always goes to Play,
    // whichever hero button last had it.
    return launchHomeFocusMove(scope, focusMoveJob, null, "entry", listState, 0, lowEndUiDevice) { heroPlayFocus }
}

/**
 * True when any part of the home screen reports focus: a view row, the hero chrome or actions, the
 * library strip or the resume row.
 */
internal fun hasAnyHomeFocus(
    viewRowHasFocusById: Map<String, Boolean>,
    heroChromeHasFocus: State<Boolean>,
    heroActionHasFocus: State<Boolean>,
    libraryRowHasFocus: State<Boolean>,
    resumeRowHasFocus: State<Boolean>,
    resumeFirstItemHasFocus: State<Boolean>,
): Boolean =
    viewRowHasFocusById.values.any { it } || heroChromeHasFocus.value || heroActionHasFocus.value ||
        libraryRowHasFocus.value || resumeRowHasFocus.value || resumeFirstItemHasFocus.value

internal suspend fun awaitAnyHomeFocus(
    lowEndUiDevice: Boolean,
    viewRowHasFocusById: Map<String, Boolean>,
    heroChromeHasFocus: State<Boolean>,
    heroActionHasFocus: State<Boolean>,
    libraryRowHasFocus: State<Boolean>,
    resumeRowHasFocus: State<Boolean>,
    resumeFirstItemHasFocus: State<Boolean>,
    timeoutMs: Long,
): Boolean {
    // Polls rather than observing state: it checks at once, then every 40 ms on low-end devices or
    // 28 ms otherwise, until the deadline. An 840 ms timeout allows about 30 checks.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (hasAnyHomeFocus(viewRowHasFocusById, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, resumeFirstItemHasFocus)) return true
        // A zero or negative timeout still gives one check before returning false.
        if (System.currentTimeMillis() >= deadline) return false
        delay(if (lowEndUiDevice) 40L else 28L)
    }
}

internal suspend fun restoreHomeFocus(
    lowEndUiDevice: Boolean,
    visibleViews: List<BaseItemDto>,
    server: StoredServer,
    session: StoredSession,
    carouselViews: List<BaseItemDto>,
    heroDetailsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    listState: LazyListState,
    root: BoxWithConstraintsScope,
    heroActionHasFocus: MutableState<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    resumeItems: List<BaseItemDto>,
    focusMoveTag: MutableState<String?>,
    resumeRowFirstFocus: FocusRequester,
    resumeRowListState: LazyListState,
    resumeRowHasFocus: MutableState<Boolean>,
    resumeFirstItemHasFocus: MutableState<Boolean>,
    libraryRowListState: LazyListState,
    selectedViewIndex: MutableState<Int>,
    libraryCardFocusByViewId: Map<String, FocusRequester>,
    libraryRowHasFocus: MutableState<Boolean>,
    rowCache: SnapshotStateMap<String, RowState>,
    viewRowFirstFocusById: Map<String, FocusRequester>,
    viewRowListStateById: Map<String, LazyListState>,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    target: HomeFocusRestoreTarget,
): Boolean {
    focusLog(server, session, "restoreFocus target=${encodeHomeFocusRestoreTarget(target)}")
    // Each target is routed to its own focus move; hero targets scroll to slot 0 and pick the
    // button directly.
    val requested = when (target) {
        HomeFocusRestoreTarget.HeroPlay ->
            launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, "restoreHero", listState, 0, lowEndUiDevice) { heroPlayFocus }
        HomeFocusRestoreTarget.HeroDetails ->
            launchHomeFocusMove(scope, focusMoveJob, focusMoveTag, "restoreHero", listState, 0, lowEndUiDevice) { heroDetailsFocus }
        HomeFocusRestoreTarget.ResumeRow ->
            focusResumeRowFromContent(resumeItems, scope, focusMoveJob, focusMoveTag, server, session, lowEndUiDevice, resumeRowFirstFocus, heroPlayFocus, listState, resumeRowListState, root, resumeRowHasFocus, resumeFirstItemHasFocus, "restoreResume", false)
        is HomeFocusRestoreTarget.LibraryRow -> {
            // When the target library still exists it becomes the selected view; otherwise the
            // current selection is kept and then clamped.
            visibleViews.indexOfFirst { it.id == target.viewId }.takeIf { it >= 0 }?.let { selectedViewIndex.value = it }
            // Restoring the library strip scrolls it to the selected card (focusColumn true),
            // unlike resume and view rows, which keep their scroll position.
            focusLibraryRowFromContent(visibleViews, scope, focusMoveJob, focusMoveTag, server, session, resumeItems, lowEndUiDevice, libraryRowListState, heroPlayFocus, selectedViewIndex, libraryCardFocusByViewId, listState, root, libraryRowHasFocus, "restoreLibrary", true)
        }
        is HomeFocusRestoreTarget.ContentRow ->
            focusViewRowFromContent(visibleViews, scope, focusMoveJob, focusMoveTag, server, session, resumeItems, lowEndUiDevice, rowCache, resumeRowFirstFocus, heroPlayFocus, viewRowFirstFocusById, viewRowListStateById, listState, root, viewRowHasFocusById, libraryRowListState, selectedViewIndex, libraryCardFocusByViewId, libraryRowHasFocus, visibleViews.indexOfFirst { it.id == target.viewId }, "restoreRow", false)
    }
    // A target that no longer exists (the row or library is gone) counts as not restored.
    return requested && awaitAnyHomeFocus(lowEndUiDevice, viewRowHasFocusById, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, resumeFirstItemHasFocus, if (lowEndUiDevice) 520L else 840L)
}

/**
 * Callbacks for the hero and rows that change shared home state; each works only on the states it
 * is given.
 */
internal object HomeScreenActions {
    fun updateHeroActionFocus(heroActionHasFocus: MutableState<Boolean>, hasFocus: Boolean) {
        heroActionHasFocus.value = hasFocus
    }

    fun setLastHeroFocusTarget(lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>, target: HomeHeroFocusTarget) {
        lastHeroFocusTarget.value = target
    }

    fun setLastFocusedHomeTarget(lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>, target: HomeFocusRestoreTarget) {
        lastFocusedHomeTarget.value = target
    }

    // Steps the hero carousel by direction (-1 or 1), wrapping at both ends; false when there is
    // nothing to step to. A step counts as a user interaction and holds off auto-rotation.
    fun stepHeroSlide(
        latestHeroEntriesState: State<List<HomeHeroEntry>>,
        heroSlideIndex: MutableState<Int>,
        lastUserSelectAt: MutableState<Long>,
        direction: Int,
    ): Boolean {
        // Reads the current entries through the State, so a step right after the entries change
        // uses the new list.
        val entries = latestHeroEntriesState.value
        // With zero or one slide there is nothing to step to.
        if (entries.size <= 1) return false
        val next = resolveNextHomeHeroSlideIndex(heroSlideIndex.value, entries.size, direction) ?: return false
        // The time is stamped before the index changes, so auto-rotation sees the user action by
        // the time it reacts to the new slide.
        lastUserSelectAt.value = System.currentTimeMillis()
        heroSlideIndex.value = next
        return true
    }

    fun playFromHome(
        onPlay: (String, Long, HomeFocusRestoreTarget) -> Unit,
        lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
        itemId: String,
        startPosition: Long,
    ) {
        // Passes the current focus target, so returning from playback can put focus back where
        // play was pressed.
        onPlay(itemId, startPosition, lastFocusedHomeTarget.value)
    }

    // Down from the hero: the resume row, else the library covers, else the first row that can
    // take focus.
    fun focusFirstContentRowFromHero(
        resumeItems: List<BaseItemDto>,
        visibleViews: List<BaseItemDto>,
        server: StoredServer,
        session: StoredSession,
        scope: CoroutineScope,
        focusMoveJob: MutableState<Job?>,
        focusMoveTag: MutableState<String?>,
        lowEndUiDevice: Boolean,
        resumeRowFirstFocus: FocusRequester,
        heroPlayFocus: FocusRequester,
        listState: LazyListState,
        resumeRowListState: LazyListState,
        boxScope: BoxWithConstraintsScope,
        resumeRowHasFocus: MutableState<Boolean>,
        resumeFirstItemHasFocus: MutableState<Boolean>,
        libraryRowListState: LazyListState,
        selectedViewIndex: MutableState<Int>,
        libraryCardFocusByViewId: Map<String, FocusRequester>,
        libraryRowHasFocus: MutableState<Boolean>,
        rowCache: SnapshotStateMap<String, RowState>,
        viewRowFirstFocusById: Map<String, FocusRequester>,
        viewRowListStateById: Map<String, LazyListState>,
        viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    ): Boolean = when {
        // Resume row first: focusColumn true resets its scroll state so focus lands on its first
        // item.
        resumeItems.isNotEmpty() ->
            focusResumeRowFromContent(resumeItems, scope, focusMoveJob, focusMoveTag, server, session, lowEndUiDevice, resumeRowFirstFocus, heroPlayFocus, listState, resumeRowListState, boxScope, resumeRowHasFocus, resumeFirstItemHasFocus, "heroDown", true)
        // With no resume row, the library strip is scrolled to the selected card and focused.
        visibleViews.isNotEmpty() ->
            focusLibraryRowFromContent(visibleViews, scope, focusMoveJob, focusMoveTag, server, session, resumeItems, lowEndUiDevice, libraryRowListState, heroPlayFocus, selectedViewIndex, libraryCardFocusByViewId, listState, boxScope, libraryRowHasFocus, "heroDown", true)
        else -> firstViewIndexWithFocusableRow(visibleViews, rowCache)?.let {
            focusViewRowFromContent(visibleViews, scope, focusMoveJob, focusMoveTag, server, session, resumeItems, lowEndUiDevice, rowCache, resumeRowFirstFocus, heroPlayFocus, viewRowFirstFocusById, viewRowListStateById, listState, boxScope, viewRowHasFocusById, libraryRowListState, selectedViewIndex, libraryCardFocusByViewId, libraryRowHasFocus, it, "heroDown", true)
        } ?: false
    }
}

internal fun selectView(
    carouselViews: List<BaseItemDto>,
    selectedViewIndex: MutableState<Int>,
    lastUserSelectAt: MutableState<Long>,
    index: Int,
    isUserInteraction: Boolean,
) {
    // Out-of-range indices are ignored, so a stale index from a delayed selection cannot select a
    // view that is gone.
    if (index !in carouselViews.indices) return
    // Only user selections are timed; programmatic ones do not hold off auto-rotation.
    if (isUserInteraction) lastUserSelectAt.value = System.currentTimeMillis()
    selectedViewIndex.value = index
}

// Selecting by moving focus across the hero's library strip waits the profile's delay, so passing
// over a library does not load it.
internal fun scheduleNavSelect(
    onSelectView: (Int, Boolean) -> Unit,
    navSelectJobRef: Array<Job?>,
    navSelectScope: CoroutineScope,
    uiProfile: TvUiProfile,
    viewIndex: Int,
    isUserInteraction: Boolean,
) {
    // The one-element array is a shared slot for the pending job; each call cancels the previous
    // one, so only the last library passed over within the delay gets selected.
    navSelectJobRef[0]?.cancel()
    navSelectJobRef[0] = navSelectScope.launch {
        delay(uiProfile.heroNavSelectionDelayMs)
        onSelectView(viewIndex, isUserInteraction)
    }
}

// Index of the last view row on screen (-1 when none is), from which rows load as they come into view.
internal fun getResumeStartIndex(resumeItems: List<BaseItemDto>, listState: LazyListState, viewCount: Int): Int {
    // Returns -1 before the first layout, when no item is visible.
    val lastVisibleSlot = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return -1
    // Worked example: with resume items the covers are slot 2; if slot 5 is the last visible, 5 -
    // 2 - 1 = 2, so view row 2 is the last on screen. With no views the range is -1..-1.
    return (lastVisibleSlot - homeLibrarySlot(resumeItems) - 1).coerceIn(-1, viewCount - 1)
}

// Loads the rows up to one below the last row on screen that are not in rowCache yet, a few at a
// time.
internal fun homeScreenLatestAction(
    lowEndUiDevice: Boolean,
    visibleViews: List<BaseItemDto>,
    rowLoadMutexByViewId: Map<String, Mutex>,
    rowCache: SnapshotStateMap<String, RowState>,
    api: EmbyApi,
    session: StoredSession,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshotState: MutableState<HomeCacheSnapshot?>,
): suspend (Int) -> Unit = { lastVisibleRow ->
    while (true) {
        // Worked example: lastVisibleRow -1 checks only view 0; lastVisibleRow 2 checks views 0 to
        // 3. The loop repeats until each of them has a rowCache entry, so views that shift into
        // range during a load are picked up too.
        val pending = (0..lastVisibleRow + 1).filter { it in visibleViews.indices && rowCache[visibleViews[it].id] == null }
        if (pending.isEmpty()) break
        loadVisibleRows(pending, lowEndUiDevice, visibleViews, rowLoadMutexByViewId, rowCache, api, session, cacheMutex, container, server, diskSnapshotState)
    }
}

// Loads one view's latest row unless a fresh copy is cached, and saves it in the home snapshot.
internal suspend fun loadRowForView(
    rowLoadMutexByViewId: Map<String, Mutex>,
    rowCache: SnapshotStateMap<String, RowState>,
    api: EmbyApi,
    session: StoredSession,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
    view: BaseItemDto,
) {
    (rowLoadMutexByViewId[view.id] ?: Mutex()).withLock {
        val cached = rowCache[view.id]
        // A non-loading cached row younger than HOME_ROW_CACHE_TTL_MS is kept; a row already
        // marked loading falls through and is fetched again once the lock is free.
        if (cached != null && !cached.loading && System.currentTimeMillis() - cached.savedAtMs < HOME_ROW_CACHE_TTL_MS) return
        // The loading flag is set on the existing state, keeping any old items on screen while the
        // new ones load.
        rowCache[view.id] = (cached ?: RowState()).copy(loading = true)
        runCatching { fetchHomeRowItems(api, session.userId, view) }
            .onSuccess { result ->
                val now = System.currentTimeMillis()
                // The row in memory keeps up to HOME_ROW_MEMORY_LIMIT items, while the disk
                // snapshot below keeps only HOME_ROW_DISK_CACHE_LIMIT of them.
                val items = result.items.take(HOME_ROW_MEMORY_LIMIT)
                rowCache[view.id] = RowState(items = items, totalRecordCount = result.totalRecordCount, savedAtMs = now)
                // The row is added to a copy of the current snapshot under cacheMutex, so hero and
                // root entries written by other loaders are kept.
                cacheMutex.withLock {
                    val base = diskSnapshot.value ?: HomeCacheSnapshot(savedAtMs = now)
                    val next = base.copy(
                        rowsByViewId = base.rowsByViewId +
                            (view.id to CachedRow(now, items.take(HOME_ROW_DISK_CACHE_LIMIT), result.totalRecordCount))
                    )
                    diskSnapshot.value = next
                    container.homeCache.scheduleSave(server.id, session.userId, server.baseUrl, next)
                }
            }
            .onFailure { error ->
                rethrowIfCancellation(error)
                // runCatching also catches CancellationException, so the error passes through
                // rethrowIfCancellation before it is logged.
                AppLog.w(HOME_FOCUS_LOG_TAG, "row load failed viewId=${view.id}: ${error.message}")
                // On failure the old items and save time stay and only the loading flag is
                // cleared; with no earlier entry a default RowState is stored instead.
                rowCache[view.id] = (cached ?: RowState()).copy(loading = false)
            }
    }
}

/**
 * Reads the current value of each state and hands them to shouldApplyHomeHeroUiUpdate, which makes
 * the decision.
 */
internal fun canApplyPendingHeroUpdates(
    hasDisplayedRealHero: State<Boolean>,
    heroChromeHasFocus: State<Boolean>,
    heroActionHasFocus: State<Boolean>,
    libraryRowHasFocus: State<Boolean>,
    resumeRowHasFocus: State<Boolean>,
    contentRowsHaveFocus: State<Boolean>,
    lastUserSelectAt: State<Long>,
): Boolean = shouldApplyHomeHeroUiUpdate(
    hasDisplayedHero = hasDisplayedRealHero.value,
    heroChromeHasFocus = heroChromeHasFocus.value,
    heroActionHasFocus = heroActionHasFocus.value,
    libraryRowHasFocus = libraryRowHasFocus.value,
    resumeRowHasFocus = resumeRowHasFocus.value,
    contentRowsHaveFocus = contentRowsHaveFocus.value,
    lastUserInteractionAtMs = lastUserSelectAt.value,
)

// Loads one view's hero items unless a fresh copy is cached or a retry time has not passed. While
// the user is on a shown hero, new items wait in pendingHeroEntriesByViewId.
internal suspend fun prefetchHeroItems(
    heroLoadMutexByViewId: Map<String, Mutex>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    api: EmbyApi,
    session: StoredSession,
    heroMaxEntries: Int,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    hasDisplayedRealHero: State<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    heroActionHasFocus: MutableState<Boolean>,
    libraryRowHasFocus: MutableState<Boolean>,
    resumeRowHasFocus: MutableState<Boolean>,
    contentRowsHaveFocus: State<Boolean>,
    lastUserSelectAt: MutableState<Long>,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
    view: BaseItemDto,
    force: Boolean = false,
) {
    (heroLoadMutexByViewId[view.id] ?: Mutex()).withLock {
        val now = System.currentTimeMillis()
        val cached = heroCache[view.id]
        // Unless forced, a cached non-empty list younger than HOME_HERO_CACHE_TTL_MS ends the
        // call; an empty cached list is always fetched again.
        if (!force && cached != null && cached.items.isNotEmpty() && now - cached.savedAtMs < HOME_HERO_CACHE_TTL_MS) return
        // Only Empty and Failed carry a retry time; any other state, or none, allows a load at
        // once.
        val retryAfterMs = when (val state = heroLoadStateByViewId[view.id]) {
            is HeroLoadState.Empty -> state.retryAfterMs
            is HeroLoadState.Failed -> state.retryAfterMs
            else -> 0L
        }
        // A forced refresh ignores the retry time, so a refresh on return retries views that came
        // back empty or failed.
        if (!force && now < retryAfterMs) return
        // Marks the view as loading with the start time before the fetch.
        heroLoadStateByViewId[view.id] = HeroLoadState.Loading(now)
        // More items are fetched than are shown, heroMaxEntries times HOME_HERO_FETCH_MULTIPLIER,
        // and prepareHomeHeroItems cuts them down to at most heroMaxEntries.
        runCatching { fetchHomeRowItems(api, session.userId, view, heroMaxEntries * HOME_HERO_FETCH_MULTIPLIER) }
            .onSuccess { result ->
                val items = prepareHomeHeroItems(result.items, heroMaxEntries)
                // An empty result sets a retry time HOME_HERO_EMPTY_RETRY_MS away and returns
                // without touching heroCache or the disk snapshot.
                if (items.isEmpty()) {
                    heroLoadStateByViewId[view.id] = HeroLoadState.Empty(now + HOME_HERO_EMPTY_RETRY_MS)
                    return@withLock
                }
                val entry = CachedHeroItems(savedAtMs = System.currentTimeMillis(), items = items)
                // The new items replace the hero only when canApplyPendingHeroUpdates allows it;
                // otherwise they wait in the pending map and the loading state is left as it is.
                if (canApplyPendingHeroUpdates(hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt)) {
                    heroCache[view.id] = entry
                    heroLoadStateByViewId.remove(view.id)
                } else {
                    pendingHeroEntriesByViewId[view.id] = entry
                }
                // The disk snapshot gets the new entry in both cases, so a deferred entry is still
                // saved.
                cacheMutex.withLock {
                    val base = diskSnapshot.value ?: HomeCacheSnapshot(savedAtMs = entry.savedAtMs)
                    val next = base.copy(heroEntriesByViewId = base.heroEntriesByViewId + (view.id to entry))
                    diskSnapshot.value = next
                    container.homeCache.scheduleSave(server.id, session.userId, server.baseUrl, next)
                }
            }
            .onFailure { error ->
                rethrowIfCancellation(error)
                // A failed load waits HOME_HERO_FAILURE_RETRY_MS before a non-forced retry.
                heroLoadStateByViewId[view.id] = HeroLoadState.Failed(now + HOME_HERO_FAILURE_RETRY_MS)
            }
    }
}

// Reloads the heroes of these views, a batch at a time, whatever their cache says.
internal suspend fun forceRefreshHeroViews(
    viewsToRefresh: List<BaseItemDto>,
    eagerHeroRefreshBatchSize: Int,
    lowEndUiDevice: Boolean,
    heroLoadMutexByViewId: Map<String, Mutex>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    api: EmbyApi,
    session: StoredSession,
    maxEntries: Int,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    hasDisplayedRealHero: State<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    heroActionHasFocus: MutableState<Boolean>,
    libraryRowHasFocus: MutableState<Boolean>,
    resumeRowHasFocus: MutableState<Boolean>,
    contentRowsHaveFocus: State<Boolean>,
    lastUserSelectAt: MutableState<Long>,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
    background: Boolean,
) {
    // A batch size below 1 is treated as 1. Worked example: five views in batches of two load as
    // [a, b], [c, d], [e], with a 110 ms pause before each later batch (220 ms on low-end
    // devices).
    viewsToRefresh.chunked(eagerHeroRefreshBatchSize.coerceAtLeast(1)).forEachIndexed { index, batch ->
        if (index > 0) delay(if (lowEndUiDevice) 220L else 110L)
        // coroutineScope waits for every load in the batch before the next batch starts, so at
        // most one batch of requests runs at a time.
        coroutineScope {
            batch.forEach { view ->
                launch {
                    prefetchHeroItems(heroLoadMutexByViewId, heroCache, heroLoadStateByViewId, api, session, maxEntries, pendingHeroEntriesByViewId, hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, cacheMutex, container, server, diskSnapshot, view, force = true)
                }
            }
        }
    }
}

// Back on home: the root (resume items and views) reloads, then the rows on screen and the heroes.
internal suspend fun refreshHomeOnReturn(
    visibleViews: List<BaseItemDto>,
    resumeItems: List<BaseItemDto>,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    homeRootRefreshMutex: Mutex,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
    container: AppContainer,
    server: StoredServer,
    session: StoredSession,
    uiState: MutableState<UiState<HomePayload>>,
    api: EmbyApi,
    cacheMutex: Mutex,
    selectedViewIndex: MutableState<Int>,
    eagerHeroRefreshBatchSize: Int,
    heroLoadMutexByViewId: Map<String, Mutex>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    heroMaxEntries: Int,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    hasDisplayedRealHero: State<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    heroActionHasFocus: MutableState<Boolean>,
    libraryRowHasFocus: MutableState<Boolean>,
    resumeRowHasFocus: MutableState<Boolean>,
    contentRowsHaveFocus: State<Boolean>,
    lastUserSelectAt: MutableState<Long>,
    rowLoadMutexByViewId: Map<String, Mutex>,
    rowCache: SnapshotStateMap<String, RowState>,
) {
    // Forced root refresh without the loading screen; it waits for the root mutex if the first
    // load still holds it.
    refreshHomeRoot(homeRootRefreshMutex, diskSnapshot, container, server, session, uiState, api, cacheMutex, forceRefresh = true, showLoading = false)
    // Then the rows currently on screen are loaded, still using the view list and resume items
    // passed in by the caller.
    loadVisibleRows(visibleRowIndices(resumeItems, listState, visibleViews), lowEndUiDevice, visibleViews, rowLoadMutexByViewId, rowCache, api, session, cacheMutex, container, server, diskSnapshot)
    // Heroes are reloaded last, forced and in batches, in the order
    // buildPrioritizedHeroPrefetchViews gives for the current selection.
    forceRefreshHeroViews(buildPrioritizedHeroPrefetchViews(visibleViews, selectedViewIndex.value), eagerHeroRefreshBatchSize, lowEndUiDevice, heroLoadMutexByViewId, heroCache, heroLoadStateByViewId, api, session, heroMaxEntries, pendingHeroEntriesByViewId, hasDisplayedRealHero, heroChromeHasFocus, heroActionHasFocus, libraryRowHasFocus, resumeRowHasFocus, contentRowsHaveFocus, lastUserSelectAt, cacheMutex, container, server, diskSnapshot, background = true)
}

/**
 * Lookups used when composing a view row.
 */
internal object HomeScreenRows {
    /**
     * Falls back to a new LazyListState when the view has no stored one.
     */
    fun viewRowListState(viewRowListStateById: Map<String, LazyListState>, viewId: String): LazyListState =
        viewRowListStateById[viewId] ?: LazyListState()

    /**
     * Null when the view has no requester.
     */
    fun viewRowFocusRequester(viewRowFirstFocusById: Map<String, FocusRequester>, viewId: String): FocusRequester? =
        viewRowFirstFocusById[viewId]
}
