/*
 * Bootstraps the hero area for the carousel views by loading the selected view's hero first and,
 * if no real hero is showing after 300 ms, also loading neighbouring views in parallel.
 * heroBootstrapState moves from SelectedOnly to Racing and then to Complete once all launched
 * loads have finished. Every load shares the caller's caches, per-view mutexes, focus flags and
 * disk snapshot, which are passed unchanged to prefetchSelectedHero or prefetchHeroForView. No
 * work is started when there are no views, a hero is already persisted or displayed, bootstrap
 * already completed, or nothing is selected.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal suspend fun heroBootstrapEffect(
    carouselViews: List<BaseItemDto>,
    hasPersistedHeroSnapshot: Boolean,
    selectedView: BaseItemDto?,
    hasDisplayedRealHero: State<Boolean>,
    heroBootstrapState: MutableState<HeroBootstrapState>,
    heroLoadMutexByViewId: Map<String, Mutex>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    api: EmbyApi,
    session: StoredSession,
    heroMaxEntries: Int,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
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
    selectedViewIndex: MutableState<Int>,
) {
    // With no carousel views the state is left untouched, so a later call with views can still
    // bootstrap.
    if (carouselViews.isEmpty()) return
    // A persisted snapshot or an already displayed hero makes the race pointless, and a Complete
    // state means a previous run already finished.
    if (hasPersistedHeroSnapshot || hasDisplayedRealHero.value || heroBootstrapState.value == HeroBootstrapState.Complete) {
        // Complete is written only when a hero really exists; if the state alone was Complete it
        // is simply kept.
        if (hasPersistedHeroSnapshot || hasDisplayedRealHero.value) {
            heroBootstrapState.value = HeroBootstrapState.Complete
        }
        return
    }
    // A null selection returns without touching the state, so a later call that has a selection
    // can still run the bootstrap.
    val bootstrapView = selectedView ?: return
    heroBootstrapState.value = HeroBootstrapState.SelectedOnly
    // coroutineScope does not return until every child launched inside it has finished, including
    // the neighbour prefetches.
    coroutineScope {
        val selectedHeroJob =
            launch {
                prefetchSelectedHero(
                    selected = bootstrapView,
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
                )
            }
        // Gives the selected view's load, already running in its own job, a 300 ms head start
        // before any other requests are made.
        delay(300)
        // If the selected view's hero is still not shown, start loading neighbouring views in parallel.
        if (!hasDisplayedRealHero.value) {
            heroBootstrapState.value = HeroBootstrapState.Racing
            // The selected view is filtered out by id because it already has its own load job.
            buildBootstrapHeroPrefetchViews(carouselViews, selectedViewIndex.value)
                .filter { it.id != bootstrapView.id }
                .forEach { view ->
                    launch {
                        prefetchHeroForView(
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
                            diskSnapshot = diskSnapshot,
                        )
                    }
                }
        }
        // This waits only for the selected view's load, and the scope's end then waits for the
        // neighbour jobs too.
        selectedHeroJob.join()
    }
    // This is reached only when the scope ends normally; if it is cancelled, the state stays at
    // SelectedOnly or Racing.
    heroBootstrapState.value = HeroBootstrapState.Complete
}
