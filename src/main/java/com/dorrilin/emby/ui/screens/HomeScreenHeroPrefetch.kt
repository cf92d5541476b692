/*
 * Loads hero items for every carousel view, in the order buildPrioritizedHeroPrefetchViews gives
 * for the selected index. The first heroMaxEntries views go to prefetchEagerHeroViews, and that
 * batch must finish first. The remaining views are then fetched one by one through
 * prefetchHeroItems, with a pause between them. Both paths write into the same shared caches,
 * mutexes, load-state maps and focus flags rather than returning results.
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

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * The selected index is read once at entry, so a selection change during the run does not reorder
 * views still waiting to load.
 */
internal suspend fun prefetchHeroViews(
    carouselViews: List<BaseItemDto>,
    heroMaxEntries: Int,
    selectedViewIndex: MutableState<Int>,
    heroLoadMutexByViewId: Map<String, Mutex>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    api: EmbyApi,
    session: StoredSession,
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
    lowEndUiDevice: Boolean
) {
    if (carouselViews.isEmpty()) return
    val selected = selectedViewIndex.value
    val prioritizedViews = buildPrioritizedHeroPrefetchViews(carouselViews, selected)
    // heroMaxEntries is also the count of eagerly loaded views and must not be negative, since
    // take throws on a negative count. Example: 5 views with heroMaxEntries 3 give 3 eager and 2
    // deferred; 2 views give 2 eager and none deferred.
    val initialViews = prioritizedViews.take(heroMaxEntries)
    val deferredViews = prioritizedViews.drop(initialViews.size)

    // coroutineScope suspends until its block and any coroutines started in it complete, so
    // deferred loading never overlaps the eager batch. A failure there ends this call before any
    // deferred view is fetched.
    coroutineScope {
        prefetchEagerHeroViews(
            eagerViews = initialViews,
            heroLoadMutexByViewId = heroLoadMutexByViewId,
            heroCache = heroCache,
            heroLoadStateByViewId = heroLoadStateByViewId,
            api = api,
            session = session,
            heroMaxEntries = heroMaxEntries,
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
            diskSnapshot = diskSnapshot
        )
    }

    deferredViews.forEachIndexed { index, view ->
        if (index > 0) {
            // The pause falls only between views: three deferred views on a low-end device wait 0,
            // 220 and 220 ms, 440 ms in all.
            delay(if (lowEndUiDevice) 220L else 110L)
        }
        // Each call is awaited before the next starts, so deferred views load strictly in priority
        // order.
        prefetchHeroItems(
            view = view,
            heroLoadMutexByViewId = heroLoadMutexByViewId,
            heroCache = heroCache,
            heroLoadStateByViewId = heroLoadStateByViewId,
            api = api,
            session = session,
            heroMaxEntries = heroMaxEntries,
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
            diskSnapshot = diskSnapshot
        )
    }
}
