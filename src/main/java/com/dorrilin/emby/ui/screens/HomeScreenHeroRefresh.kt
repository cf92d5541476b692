/*
 * Starts a delayed background re-fetch of hero items for the whole carousel, but only when the
 * selected view already has cached heroes. It checks its preconditions, waits a device-dependent
 * interval, and reorders the views around the selection as it stands after the wait. It then hands
 * the views to forceRefreshHeroViews with background set to true.
 */
package com.dorrilin.emby.ui.screens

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

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshSelectedHeroView(
    isHeroBootstrapBlocking: Boolean,
    selectedView: BaseItemDto?,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    lowEndUiDevice: Boolean,
    carouselViews: List<BaseItemDto>,
    selectedViewIndex: MutableState<Int>,
    eagerHeroRefreshBatchSize: Int,
    heroLoadMutexByViewId: Map<String, Mutex>,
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
    diskSnapshot: MutableState<HomeCacheSnapshot?>
) {
    // Three guards must all pass: no blocking bootstrap, a selected view, and an existing
    // heroCache entry for that view. They are checked only before the wait, so changes made during
    // the delay are not re-checked here.
    if (isHeroBootstrapBlocking || selectedView == null || heroCache[selectedView.id] == null) return
    // Low-end devices wait 900 ms and others 1400 ms. delay is cancellable, so cancelling the
    // caller during this wait means the refresh never starts.
    delay(if (lowEndUiDevice) 900L else 1400L)
    // The index is read after the delay, so a selection made during the wait decides the refresh
    // order.
    val prioritizedViews = buildPrioritizedHeroPrefetchViews(carouselViews, selectedViewIndex.value)
    // Every carousel view is passed, not only the selected one, and heroMaxEntries is handed on as
    // maxEntries.
    forceRefreshHeroViews(
        viewsToRefresh = prioritizedViews,
        eagerHeroRefreshBatchSize = eagerHeroRefreshBatchSize,
        lowEndUiDevice = lowEndUiDevice,
        heroLoadMutexByViewId = heroLoadMutexByViewId,
        heroCache = heroCache,
        heroLoadStateByViewId = heroLoadStateByViewId,
        api = api,
        session = session,
        maxEntries = heroMaxEntries,
        pendingHeroEntriesByViewId = pendingHeroEntriesByViewId,
        hasDisplayedRealHero = hasDisplayedRealHero,
        heroChromeHasFocus = heroChromeHasFocus,
        heroActionHasFocus = heroActionHasFocus,
        libraryRowHasFocus = libraryRowHasFocus,
        resumeRowHasFocus = resumeRowHasFocus,
        contentRowsHaveFocus = contentRowsHaveFocus,
        lastUserSelectAt = lastUserSelectAt,
        cacheMutex = cacheMutex,
        container = container,
        server = server,
        diskSnapshot = diskSnapshot,
        background = true
    )
}
