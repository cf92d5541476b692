/*
 * Removes per-view state for each view id that is no longer in the visible list. It covers the
 * hero, row, mutex, focus, list-state and row-focus maps. For example, keys {a, b, c} with visible
 * {a, c} lose only b. Visible ids with no stored state are left alone, so nothing is created here.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.sync.Mutex

internal suspend fun pruneRemovedViewState(
    visibleViews: List<BaseItemDto>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    rowCache: SnapshotStateMap<String, RowState>,
    rowLoadMutexByViewId: MutableMap<String, Mutex>,
    heroLoadMutexByViewId: MutableMap<String, Mutex>,
    libraryCardFocusByViewId: MutableMap<String, FocusRequester>,
    viewRowFirstFocusById: MutableMap<String, FocusRequester>,
    viewRowListStateById: MutableMap<String, LazyListState>,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
) {
    // Duplicate view ids collapse in this set. Each keys minus visibleIds below builds a new set,
    // so removing from a map while iterating that set does not walk the map's live keys.
    val visibleIds = visibleViews.map { it.id }.toSet()
    (heroCache.keys - visibleIds).forEach { heroCache.remove(it) }
    (heroLoadStateByViewId.keys - visibleIds).forEach { heroLoadStateByViewId.remove(it) }
    (pendingHeroEntriesByViewId.keys - visibleIds).forEach { pendingHeroEntriesByViewId.remove(it) }
    (rowCache.keys - visibleIds).forEach { rowCache.remove(it) }
    (rowLoadMutexByViewId.keys - visibleIds).forEach { rowLoadMutexByViewId.remove(it) }
    (heroLoadMutexByViewId.keys - visibleIds).forEach { heroLoadMutexByViewId.remove(it) }
    (libraryCardFocusByViewId.keys - visibleIds).forEach { libraryCardFocusByViewId.remove(it) }
    (viewRowFirstFocusById.keys - visibleIds).forEach { viewRowFirstFocusById.remove(it) }
    (viewRowListStateById.keys - visibleIds).forEach { viewRowListStateById.remove(it) }
    (viewRowHasFocusById.keys - visibleIds).forEach { viewRowHasFocusById.remove(it) }
}
