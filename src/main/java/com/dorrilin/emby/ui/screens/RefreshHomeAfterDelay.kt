/*
 * Waits for half of the home focus delay, but never less than 120 ms, then forwards its arguments
 * to refreshHomeOnReturn. Those arguments are the caches, mutexes, focus flags and UI state the
 * refresh works on. Beyond that timing, the function adds no logic of its own, and all shared
 * state stays owned by the caller.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Must run in a coroutine. If it is cancelled during the delay, refreshHomeOnReturn is never
 * called and none of the passed state is touched here.
 */
internal suspend fun refreshHomeAfterDelay(
    homeResumeFocusDelayMs: Long,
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
    rowCache: SnapshotStateMap<String, RowState>
) {
    // Integer division comes first, then the floor. For example, 400 gives 200 ms, 301 gives 150
    // ms, 180 gives 90 raised to 120 ms, and zero or a negative value gives 120 ms. If
    // homeFocusRestoreAfterDelay receives the same value and it is above 120, this wait is always
    // the shorter of the two.
    delay((homeResumeFocusDelayMs / 2).coerceAtLeast(120L))
    // Every parameter except homeResumeFocusDelayMs is passed through unchanged, by name, under
    // the same name.
    refreshHomeOnReturn(
        visibleViews = visibleViews,
        resumeItems = resumeItems,
        listState = listState,
        lowEndUiDevice = lowEndUiDevice,
        homeRootRefreshMutex = homeRootRefreshMutex,
        diskSnapshot = diskSnapshot,
        container = container,
        server = server,
        session = session,
        uiState = uiState,
        api = api,
        cacheMutex = cacheMutex,
        selectedViewIndex = selectedViewIndex,
        eagerHeroRefreshBatchSize = eagerHeroRefreshBatchSize,
        heroLoadMutexByViewId = heroLoadMutexByViewId,
        heroCache = heroCache,
        heroLoadStateByViewId = heroLoadStateByViewId,
        heroMaxEntries = heroMaxEntries,
        pendingHeroEntriesByViewId = pendingHeroEntriesByViewId,
        hasDisplayedRealHero = hasDisplayedRealHero,
        heroChromeHasFocus = heroChromeHasFocus,
        heroActionHasFocus = heroActionHasFocus,
        libraryRowHasFocus = libraryRowHasFocus,
        resumeRowHasFocus = resumeRowHasFocus,
        contentRowsHaveFocus = contentRowsHaveFocus,
        lastUserSelectAt = lastUserSelectAt,
        rowLoadMutexByViewId = rowLoadMutexByViewId,
        rowCache = rowCache
    )
}
