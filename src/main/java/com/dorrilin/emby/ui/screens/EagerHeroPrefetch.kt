/*
 * Fans hero-item prefetching out across several views at once by launching one child coroutine per
 * view in the receiver scope. Every coroutine receives the same caches, load-state maps, mutexes,
 * focus flags and disk snapshot, so they all read and write shared state. The caller must provide
 * a scope that lives as long as the prefetches should run, because cancelling it cancels every
 * launched prefetch.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Starts a hero prefetch for each of the eager views, each in its own coroutine, using the
 * default idle options of [prefetchHeroItems].
 */
internal suspend fun CoroutineScope.prefetchEagerHeroViews(
    eagerViews: List<BaseItemDto>,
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
) {
    // An empty list launches nothing, and a view listed twice gets two separate launches.
    // Coroutines start in list order, but their finishing order is not fixed.
    for (view in eagerViews) {
        // launch returns at once, so this function returns as soon as the loop ends, not when the
        // prefetches complete. A failure in one child follows the receiver scope's rules for
        // handling child failures.
        launch {
            // Every argument is passed through unchanged by name, so the coroutines differ only in
            // their view.
            prefetchHeroItems(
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
                diskSnapshot = diskSnapshot,
                view = view,
            )
        }
    }
}
