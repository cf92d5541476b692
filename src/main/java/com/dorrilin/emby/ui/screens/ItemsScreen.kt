/*
 * Shows one library folder's items as a paged grid on a TV layout, loading from the screen cache
 * first and refreshing from the server when needed. The first-page effect, the load-more path and
 * the retry path all write one shared `state` holding a `LibraryItemsPayload`, and each successful
 * write is saved back to the cache under a key built from server, user, folder and sort.
 * `fetchLibraryItemsPageResilient` retries a failed page with a smaller limit and lowers
 * `effectivePageSize`, so later pages use the size that worked. Two focus effects react to
 * one-shot request flags: one returns focus to a sort button after a re-sort, and the other moves
 * focus into the grid after a load-more retry.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxLoadingStage
import com.dorrilin.emby.ui.components.TvxPanel
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The back handler is installed before the session check, so Back works even on the logged-out
 * fallback screen.
 */
@Composable
internal fun ItemsScreen(
    container: AppContainer,
    settings: AppSettings,
    parentId: String,
    initialHeaderTitle: String? = null,
    restoreFocusItemId: String? = null,
    onRestoreFocusConsumed: () -> Unit = {},
    onOpenDetails: (String) -> Unit,
    onOpenFolder: (String, String?) -> Unit,
    onBack: () -> Unit,
) {
    val session = settings.session
    // Both the session and its server must be found; otherwise a login prompt is shown and the
    // function returns early, so nothing below ever runs without them.
    val server = settings.servers.find { it.id == session?.serverId }
    BackHandler(onBack = onBack)
    if (session == null || server == null) {
        TvScaffold(modifier = Modifier.fillMaxSize(), centerMaxWidth = 980.dp) {
            EmptyState("需要登录", "请先在后台添加媒体库账号。")
        }
        return
    }
    // Throws if the stored base URL cannot be normalized. It is recomputed only when `baseUrl`
    // changes.
    val serverHttpBase = remember(server.baseUrl) {
        requireNotNull(EmbyUrl.normalizeServerBaseUrl(server.baseUrl))
    }
    // The HTTP client is rebuilt whenever any connection-affecting input changes, including the
    // token, override IP, proxy bypass, device id, cache size or proxy fingerprint. `api` and
    // `imageLoader` key on `client`, so they follow it.
    val client = remember(
        server.id,
        server.baseUrl,
        session.accessToken,
        server.overrideIp,
        server.bypassSocks5Proxy,
        settings.deviceId,
        settings.maxCacheMb,
        settings.socks5ProxyFingerprint(),
    ) {
        container.getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
    }
    // The load effects key on `api`, so a rebuilt client also restarts the first-page load and the
    // prefetch watcher.
    val api = remember(server.id, client) { EmbyApi.create(container.json, server, client) }
    val imageLoader = remember(server.id, client, settings.maxCacheMb) {
        container.getEmbyImageLoader(settings, server, session, settings.maxCacheMb)
    }
    // This is the single source of truth for the screen. The cache read, the first-page fetch,
    // load-more and retry all replace it with new `UiState` values rather than mutating the
    // payload.
    val state = remember { mutableStateOf<UiState<LibraryItemsPayload>>(UiState.Loading) }
    val sortFieldFocusRequester = remember { FocusRequester() }
    val sortOrderFocusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    // The map is handed to the grid as `gridFocusRequesterByItemId` and read by item id in the
    // load-more focus effect. A fresh map is created per folder.
    val itemFocusRequesters = remember(parentId) { mutableMapOf<String, FocusRequester>() }
    val lowEnd = remember { DeviceProfile.isPerformanceConstrainedDevice() }
    val baseLibraryPageSize = remember { DeviceProfile.libraryPageSize() }
    val baseLibraryPrefetchThreshold = remember { DeviceProfile.libraryPrefetchThreshold() }
    // Starts at the device page size and may be lowered by `fetchLibraryItemsPageResilient` after
    // a smaller limit succeeds. It resets when `parentId` changes.
    val effectivePageSize = remember(parentId) { mutableStateOf(baseLibraryPageSize) }
    // The key is scoped to server, user and folder, so each folder remembers its own sort choice.
    val sortPreferenceKey = remember(server.id, session.userId, parentId) {
        buildLibrarySortPrefKey(server.id, session.userId, parentId)
    }
    val savedSort = settings.librarySortByKey[sortPreferenceKey]
    val initialSortField = remember(sortPreferenceKey, savedSort?.field) {
        parseSortField(savedSort?.field)
    }
    val initialSortOrder = remember(sortPreferenceKey, savedSort?.order) {
        parseSortOrder(savedSort?.order)
    }
    val didRequestFocus = rememberSaveable(parentId) { mutableStateOf(false) }
    // Keyed by the preference key and saved across recreation, so the saved-state value wins once
    // it exists. The stored preference only seeds the first value.
    val sortField = rememberSaveable(sortPreferenceKey) { mutableStateOf(initialSortField) }
    val sortOrder = rememberSaveable(sortPreferenceKey) { mutableStateOf(initialSortOrder) }
    val lastNavigatedItemId = rememberSaveable(parentId) { mutableStateOf<String?>(null) }
    // These one-shot requests are consumed and cleared by the two focus effects below.
    val pendingSortFocus = remember(parentId) { mutableStateOf<SortFocusTarget?>(null) }
    val pendingLoadMoreRestoreIndex = remember(parentId) { mutableStateOf<Int?>(null) }

    // Writes the sort choice to prefs whenever it changes. The write is skipped when prefs already
    // hold the same field/order pair, which covers the first run, where the values came from
    // prefs.
    LaunchedEffect(sortPreferenceKey, sortField.value, sortOrder.value) {
        val apiField = sortField.value.apiValue
        val apiOrder = sortOrder.value.apiValue
        val ref = settings.librarySortByKey[sortPreferenceKey]
        if (ref?.field == apiField && ref.order == apiOrder) return@LaunchedEffect
        container.prefs.update(SortPreferenceUpdate(sortPreferenceKey, apiField, apiOrder))
    }

    // Restarts on a change of api, user, folder or sort. A sort change rereads the cache under the
    // new key before any fetch.
    LaunchedEffect(api, session.userId, parentId, sortField.value, sortOrder.value) {
        // Any failure reading the cache is treated the same as having no cache.
        val cachedAnyAge = runCatching {
            container.screenCache.load(
                "library",
                currentLibraryCacheKey(server, session, parentId, sortField, sortOrder),
                LibraryItemsPayload.serializer(),
            )
        }.getOrNull()
        // 先显示缓存内容；缓存过期或为空时再向服务器刷新
        state.value = cachedAnyAge?.value?.let { UiState.Success(it) } ?: UiState.Loading
        try {
            // 600_000 ms is ten minutes. A cache saved 9 minutes ago with items returns right
            // here, which also skips the persist step at the end, so a fresh cache is not
            // rewritten. A cache saved 11 minutes ago, or one with an empty list, goes on to
            // fetch.
            val shouldFetchRemote =
                cachedAnyAge == null ||
                    System.currentTimeMillis() - cachedAnyAge.savedAtMs >= 600_000L ||
                    cachedAnyAge.value.items.isEmpty()
            if (!shouldFetchRemote) return@LaunchedEffect
            // The parent is fetched every time to read `collectionType`. A known type turns the
            // page request into a recursive, type-filtered query; any other value lists only
            // direct children.
            val parent = api.getItem(userId = session.userId, itemId = parentId)
            val includeItemTypes = when (parent.collectionType) {
                "movies" -> "Movie"
                "tvshows" -> "Series"
                "music" -> "MusicAlbum"
                else -> null
            }
            val firstPageResult = fetchLibraryItemsPageResilient(
                lowEnd = lowEnd,
                api = api,
                session = session,
                parentId = parentId,
                sortField = sortField,
                sortOrder = sortOrder,
                effectivePageSize = effectivePageSize,
                includeItemTypes = includeItemTypes,
                startIndex = 0,
                limit = effectivePageSize.value,
            )
            val firstPage = firstPageResult.page
            // 刷新成功才替换列表；失败时有缓存则回退到缓存
            val baseItems = mergeDistinctLibraryItems(emptyList(), firstPage.items)
            val totalRecordCount = firstPage.totalRecordCount
            // With a total, more exists while fewer items are loaded: 100 of 250 gives true.
            // Without a total, a full page implies more: requesting 100 and getting 100 gives
            // true, while getting 60 gives false.
            val hasMore = totalRecordCount?.let { baseItems.size < it }
                ?: (firstPage.items.size >= firstPageResult.requestedLimit)
            // The server's reported offset plus the page count is used, but never less than the
            // merged size. With a null `startIndex` and 100 items, the result is 100.
            val nextStartIndex = maxOf((firstPage.startIndex ?: 0) + firstPage.items.size, baseItems.size)
            state.value = UiState.Success(
                LibraryItemsPayload(
                    parent = parent,
                    includeItemTypes = includeItemTypes,
                    items = baseItems,
                    totalRecordCount = totalRecordCount,
                    nextStartIndex = nextStartIndex,
                    hasMore = hasMore,
                    loadingMore = false,
                ),
            )
        } catch (t: Exception) {
            rethrowIfCancellation(t)
            AppLog.w(
                tag = "LibraryPaging",
                msg =
                    "initial library load failed parent=$parentId sort=${sortField.value.apiValue}/${sortOrder.value.apiValue} " +
                        "limit=${effectivePageSize.value}",
                tr = t,
            )
            // On failure, a cached payload of any age is kept in place of an error. Whichever
            // `Success` results, fresh or cached, is then persisted by the step after the catch.
            val cached = cachedAnyAge?.value
            state.value = if (cached != null) {
                UiState.Success(cached)
            } else {
                UiState.Error(mapContentLoadFailureMessage(t))
            }
        }
        (state.value as? UiState.Success<LibraryItemsPayload>)?.value?.let { payload ->
            persistLibraryPayload(container, server, session, parentId, sortField, sortOrder, payload)
        }
    }

    // Runs after a load-more retry asks for focus to be restored. It waits until the state is
    // `Success`, not loading and error-free, so a still-failing retry leaves the request pending.
    LaunchedEffect(state.value, pendingLoadMoreRestoreIndex.value) {
        val restoreIndex = pendingLoadMoreRestoreIndex.value ?: return@LaunchedEffect
        val payload = (state.value as? UiState.Success<LibraryItemsPayload>)?.value ?: return@LaunchedEffect
        if (payload.loadingMore) return@LaunchedEffect
        if (!payload.loadMoreErrorMessage.isNullOrBlank()) return@LaunchedEffect
        if (payload.items.isEmpty()) {
            pendingLoadMoreRestoreIndex.value = null
            return@LaunchedEffect
        }
        // The list is known to be non-empty here, so `lastIndex` is at least 0 and the range is
        // valid. Example: index 120 with 100 items gives a target of 99 and candidates 99, 98, 99,
        // 99, which reduce to 99 and 98.
        val targetIndex = restoreIndex.coerceIn(0, payload.items.lastIndex)
        val candidates = buildList {
            add(targetIndex)
            add((targetIndex - 1).coerceAtLeast(0))
            add((targetIndex + 1).coerceAtMost(payload.items.lastIndex))
            add(payload.items.lastIndex)
        }

        // 滚动到目标后重试若干次，把焦点交给第一个已组合的候选项
        suspend fun requestLoadMoreFocus(candidates: List<Int>): Boolean {
            val validCandidates = candidates.filter { it >= 0 && it < payload.items.size }.distinct()
            if (validCandidates.isEmpty()) return false
            // Scrolls toward the first candidate so its cell gets composed. A failed scroll is
            // ignored and focus attempts still run.
            runCatching { gridState.tvSmoothScrollToItem(validCandidates.first(), lowEnd) }
            // Low-end devices try 8 times, waiting 42 ms between tries (about 294 ms in total).
            // Other devices try 10 times at 28 ms (about 252 ms).
            val attempts = if (lowEnd) 8 else 10
            repeat(attempts) { attempt ->
                if (attempt > 0) delay(if (lowEnd) 42L else 28L)
                for (index in validCandidates) {
                    // Items whose cells are not composed yet have no requester and are skipped on
                    // this pass.
                    val requester = itemFocusRequesters[payload.items[index].id] ?: continue
                    if (runCatching { requester.requestFocus() }.isSuccess) {
                        lastNavigatedItemId.value = payload.items[index].id
                        return true
                    }
                }
            }
            return false
        }

        requestLoadMoreFocus(candidates)
        // The request is cleared whether or not focus landed, so this effect does not keep
        // retrying.
        pendingLoadMoreRestoreIndex.value = null
    }

    // After a sort toggle (`pendingSortFocus` is handed to the toggles below), this waits for a
    // `Success` state, pauses 80 ms, scrolls to the top, and returns focus to the sort button that
    // matches the request.
    LaunchedEffect(state.value, pendingSortFocus.value) {
        val pending = pendingSortFocus.value ?: return@LaunchedEffect
        if (state.value !is UiState.Success<*>) return@LaunchedEffect
        delay(80)
        runCatching { gridState.tvSmoothScrollToItem(0, lowEnd) }
        runCatching {
            when (pending) {
                SortFocusTarget.FIELD -> sortFieldFocusRequester.requestFocus()
                SortFocusTarget.ORDER -> sortOrderFocusRequester.requestFocus()
                else -> Unit
            }
        }
        pendingSortFocus.value = null
    }

    // Emits true when the last visible cell is within `baseLibraryPrefetchThreshold` of the loaded
    // count. With 100 loaded and a threshold of 10, index 90 gives true. `distinctUntilChanged`
    // passes only transitions to `LoadMoreCollector`, so holding near the end does not emit
    // repeatedly.
    LaunchedEffect(api, session.userId, parentId, sortField.value, sortOrder.value, gridState) {
        snapshotFlow {
            val loadedCount = (state.value as? UiState.Success<LibraryItemsPayload>)?.value?.items?.size ?: 0
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            loadedCount > 0 && lastVisible >= loadedCount - baseLibraryPrefetchThreshold
        }
            .distinctUntilChanged()
            .collect(
                LoadMoreCollector(state, effectivePageSize, lowEnd, api, session, parentId, sortField, sortOrder, container, server),
            )
    }

    MediaLibraryDemoScaffold {
        // The header starts with the caller's title and switches to the parent item's name once a
        // payload is loaded.
        var headerTitle = cleanLibraryHeaderTitle(initialHeaderTitle)
        val success = state.value as? UiState.Success<LibraryItemsPayload>
        if (success != null) {
            headerTitle = cleanLibraryHeaderTitle(success.value.parent?.name ?: initialHeaderTitle)
        }
        val contentPadding = 16.dp

        // The toggles are remembered against the state objects, so the same callback instances
        // survive recomposition.
        val cycleSortField = remember(pendingSortFocus, sortField) {
            ItemsScreenSortFieldToggle1(pendingSortFocus, sortField)
        }
        val cycleSortOrder = remember(pendingSortFocus, sortOrder) {
            ItemsScreenSortOrderToggle2(pendingSortFocus, sortOrder)
        }

        when (val current = state.value) {
            UiState.Loading -> {
                LibraryGridHeader(
                    title = headerTitle,
                    sortField = sortField.value,
                    sortOrder = sortOrder.value,
                    onToggleSortField = cycleSortField,
                    onToggleSortOrder = cycleSortOrder,
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    TvxLoadingStage(
                        title = "加载列表",
                        subtitle = "正在获取内容",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            is UiState.Error -> {
                LibraryGridHeader(
                    title = headerTitle,
                    sortField = sortField.value,
                    sortOrder = sortOrder.value,
                    onToggleSortField = cycleSortField,
                    onToggleSortOrder = cycleSortOrder,
                )
                TvxPanel(Modifier.fillMaxWidth()) {
                    ItemsScreenErrorContent(current)
                }
            }

            is UiState.Success -> {
                val payload = current.value
                if (payload.items.isEmpty()) {
                    LibraryGridHeader(
                        title = headerTitle,
                        sortField = sortField.value,
                        sortOrder = sortOrder.value,
                        onToggleSortField = cycleSortField,
                        onToggleSortOrder = cycleSortOrder,
                    )
                    TvxPanel(Modifier.fillMaxWidth()) {
                        EmptyState(body = "这里还没有内容。", title = "")
                    }
                } else {
                    // The scope outlives single frames, so a retry launched from the grid is not
                    // cancelled by recomposition. `loadMoreInView` is wired only to the retry
                    // button.
                    val scope = rememberCoroutineScope()
                    val loadMoreInView: (Int) -> Unit = LoadMoreAtIndex(
                        scope, pendingLoadMoreRestoreIndex, state, effectivePageSize, lowEnd, api, session, parentId,
                        sortField, sortOrder, container, server,
                    )
                    LibraryGridSuccessPane(
                        payload = payload,
                        headerTitle = headerTitle,
                        sortField = sortField.value,
                        sortOrder = sortOrder.value,
                        onToggleSortField = cycleSortField,
                        onToggleSortOrder = cycleSortOrder,
                        sortFieldFocus = sortFieldFocusRequester,
                        sortOrderFocus = sortOrderFocusRequester,
                        sectionGap = contentPadding,
                        baseUrl = serverHttpBase,
                        imageLoader = imageLoader,
                        gridState = gridState,
                        gridFocusRequesterByItemId = itemFocusRequesters,
                        lowEndUiDevice = lowEnd,
                        parentId = parentId,
                        restoreFocusItemId = restoreFocusItemId,
                        onRestoreFocusConsumed = onRestoreFocusConsumed,
                        lastNavigatedItemId = lastNavigatedItemId.value,
                        onLastNavigatedItemIdChange = { lastNavigatedItemId.value = it },
                        didRequestFocus = didRequestFocus.value,
                        onDidRequestFocus = { didRequestFocus.value = true },
                        onOpenDetails = { itemId ->
                            // A plain folder opens its own items; anything else opens its details.
                            val item = payload.items.firstOrNull { it.id == itemId }
                            if (item != null && container.isPlainFolder(item)) {
                                onOpenFolder(itemId, item.name)
                            } else {
                                onOpenDetails(itemId)
                            }
                        },
                        onRetryLoadMore = loadMoreInView,
                    )
                }
            }
        }
    }
}

/**
 * Reads the current sort values, so the key changes with the sort. `baseUrl` is included, so the
 * same server id at a new address does not reuse old entries.
 */
private fun currentLibraryCacheKey(
    server: StoredServer,
    session: StoredSession,
    parentId: String,
    sortField: MutableState<LibrarySortField>,
    sortOrder: MutableState<LibrarySortOrder>,
): String = buildLibraryCacheKey(
    server.id,
    server.baseUrl,
    session.userId,
    parentId,
    sortField.value.apiValue,
    sortOrder.value.apiValue,
)

/**
 * Sends one of two request shapes. A type filter makes the query recursive and drops
 * `CollectionType` from the requested fields; without a filter, `CollectionType` is requested
 * instead.
 */
private suspend fun fetchLibraryItemsPage(
    api: EmbyApi,
    session: StoredSession,
    parentId: String,
    sortField: MutableState<LibrarySortField>,
    sortOrder: MutableState<LibrarySortOrder>,
    includeItemTypes: String?,
    startIndex: Int,
    limit: Int,
): ItemsResult {
    if (includeItemTypes != null) {
        return api.getItems(
            userId = session.userId,
            parentId = parentId,
            recursive = true,
            includeItemTypes = includeItemTypes,
            sortBy = sortField.value.apiValue,
            sortOrder = sortOrder.value.apiValue,
            startIndex = startIndex,
            limit = limit,
            fields = "ImageTags,PrimaryImageAspectRatio,UserData,Genres,CommunityRating,ProductionYear,RunTimeTicks",
        )
    }
    return api.getItems(
        userId = session.userId,
        parentId = parentId,
        sortBy = sortField.value.apiValue,
        sortOrder = sortOrder.value.apiValue,
        startIndex = startIndex,
        limit = limit,
        fields = "ImageTags,PrimaryImageAspectRatio,UserData,CollectionType,Genres,CommunityRating,ProductionYear,RunTimeTicks",
    )
}

private suspend fun fetchLibraryItemsPageResilient(
    lowEnd: Boolean,
    api: EmbyApi,
    session: StoredSession,
    parentId: String,
    sortField: MutableState<LibrarySortField>,
    sortOrder: MutableState<LibrarySortOrder>,
    effectivePageSize: MutableState<Int>,
    includeItemTypes: String?,
    startIndex: Int,
    limit: Int,
): LibraryPageFetchResult {
    // A requested limit of zero or less becomes 1. The set removes the fallback when it equals the
    // requested size, leaving a single attempt, and it keeps the order: requested size first, then
    // the smaller one.
    val requestedLimit = limit.coerceAtLeast(1)
    // 请求的页大小失败时再用较小的页大小重试
    val limits = linkedSetOf(requestedLimit, fallbackLibraryPageSize(requestedLimit, lowEnd)).toList()
    var lastError: Throwable? = null
    var attempt = 0
    for (attemptLimit in limits) {
        attempt += 1
        val result = runCatching {
            fetchLibraryItemsPage(api, session, parentId, sortField, sortOrder, includeItemTypes, startIndex, attemptLimit)
        }
        val page = result.getOrNull()
        if (page != null) {
            // A success at a limit other than the current page size is stored, so later pages
            // request the size that worked.
            if (attemptLimit != effectivePageSize.value) {
                AppLog.w(
                    tag = "LibraryPaging",
                    msg = "page fetch recovered with reduced limit=$attemptLimit start=$startIndex attempt=$attempt/${limits.size}",
                )
                effectivePageSize.value = attemptLimit
            }
            return LibraryPageFetchResult(page, attemptLimit)
        }
        // A null page means `getItems` threw, so the exception is normally present here.
        val error = result.exceptionOrNull() ?: IllegalStateException("library page fetch failed")
        lastError = error
        rethrowIfCancellation(error)
        AppLog.w(
            tag = "LibraryPaging",
            msg = "page fetch failed start=$startIndex limit=$attemptLimit attempt=$attempt/${limits.size}",
            tr = error,
        )
        // Waits 450 ms after the first failure and 900 ms after later ones. There is no wait after
        // the final attempt, which falls through to the throw.
        if (attempt < limits.size) {
            delay(if (attempt == 1) 450L else 900L)
        }
    }
    // Only the last attempt's error is thrown. Earlier errors are only logged.
    throw lastError ?: IllegalStateException("library page fetch failed")
}

/**
 * Saves a cache copy capped at `LIBRARY_CACHE_STORE_LIMIT` items, with the transient loading and
 * error fields cleared, so a restored copy never starts mid-load or in an error.
 */
private fun persistLibraryPayload(
    container: AppContainer,
    server: StoredServer,
    session: StoredSession,
    parentId: String,
    sortField: MutableState<LibrarySortField>,
    sortOrder: MutableState<LibrarySortOrder>,
    payload: LibraryItemsPayload,
) {
    // 只缓存前 180 项
    val kept = payload.items.take(LIBRARY_CACHE_STORE_LIMIT)
    // If the list was cut, paging must resume at the cut. With a limit of N and 250 items,
    // `nextStartIndex` becomes N and `hasMore` is forced to true.
    val truncated = kept.size < payload.items.size
    container.screenCache.scheduleSave(
        "library",
        currentLibraryCacheKey(server, session, parentId, sortField, sortOrder),
        payload.copy(
            items = kept,
            nextStartIndex = if (truncated) kept.size else payload.nextStartIndex,
            hasMore = payload.hasMore || truncated,
            loadingMore = false,
            loadMoreErrorMessage = null,
        ),
        LibraryItemsPayload.serializer(),
    )
}

/**
 * Loads the next page into `state` and persists it. It returns without a fetch unless the state is
 * `Success` with more to load and nothing in flight. After a failure, it loads again only when
 * `retryAfterFailure` is true.
 */
internal suspend fun loadNextPageIfNeeded(
    state: MutableState<UiState<LibraryItemsPayload>>,
    effectivePageSize: MutableState<Int>,
    lowEnd: Boolean,
    api: EmbyApi,
    session: StoredSession,
    parentId: String,
    sortField: MutableState<LibrarySortField>,
    sortOrder: MutableState<LibrarySortOrder>,
    container: AppContainer,
    server: StoredServer,
    retryAfterFailure: Boolean = false,
) {
    val payload = (state.value as? UiState.Success<LibraryItemsPayload>)?.value ?: return
    if (!payload.hasMore || payload.loadingMore) return
    if (!retryAfterFailure && !payload.loadMoreErrorMessage.isNullOrBlank()) return
    // Never starts before the items already held, even if a stored `nextStartIndex` is smaller.
    val startIndex = payload.nextStartIndex.coerceAtLeast(payload.items.size)
    // Setting `loadingMore` before the fetch makes a second call return early at the guard above
    // while this one runs.
    state.value = UiState.Success(payload.copy(loadingMore = true, loadMoreErrorMessage = null))
    runCatching {
        val pageResult = fetchLibraryItemsPageResilient(
            lowEnd = lowEnd,
            api = api,
            session = session,
            parentId = parentId,
            sortField = sortField,
            sortOrder = sortOrder,
            effectivePageSize = effectivePageSize,
            includeItemTypes = payload.includeItemTypes,
            startIndex = startIndex,
            limit = effectivePageSize.value,
        )
        val page = pageResult.page
        val mergedItems = mergeDistinctLibraryItems(payload.items, page.items)
        val pageItemCount = page.items.size
        // The server offset advances past duplicates. For a page starting at 100 with 50 items
        // that merge to 148, `maxOf(150, 148)` gives 150.
        val nextStartIndex = maxOf((page.startIndex ?: startIndex) + pageItemCount, mergedItems.size)
        // A page without a total keeps the previous total, so `hasMore` still compares against it.
        val nextTotal = page.totalRecordCount ?: payload.totalRecordCount
        val nextHasMore = nextTotal?.let { mergedItems.size < it }
            ?: (pageItemCount >= pageResult.requestedLimit)
        state.value = UiState.Success(
            payload.copy(
                items = mergedItems,
                totalRecordCount = nextTotal,
                nextStartIndex = nextStartIndex,
                hasMore = nextHasMore,
                loadingMore = false,
                loadMoreErrorMessage = null,
            ),
        )
        (state.value as? UiState.Success<LibraryItemsPayload>)?.value?.let { fresh ->
            persistLibraryPayload(container, server, session, parentId, sortField, sortOrder, fresh)
        }
    }.exceptionOrNull()?.let { throwable ->
        rethrowIfCancellation(throwable)
        // Applies the failure to the latest state, since it may have changed during the fetch. The
        // stored message stops automatic loads through the guard above until a retry passes
        // `retryAfterFailure`.
        val latest = (state.value as? UiState.Success<LibraryItemsPayload>)?.value ?: payload
        state.value = UiState.Success(
            markLibraryLoadMoreFailure(latest, mapContentLoadFailureMessage(throwable)),
        )
    }
}

// A title (skipped when blank) over a short body line, for the login and empty-list states.
@Composable
private fun EmptyState(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title.isNotBlank()) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
        }
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f)
        )
    }
}
