/*
 * Fills the in-memory hero and row caches from the disk snapshot held in diskSnapshot, without
 * replacing entries that already have items. Hero data comes from two snapshot maps: per-view
 * CachedHeroItems first, then bare item lists stamped with the snapshot's savedAtMs. Every view id
 * seen in either hero map also has its load state and pending entry dropped.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot

import kotlinx.coroutines.CoroutineScope

/** Hydrates in-memory home caches from the disk snapshot. */
internal class HomeDiskSnapshotRestore(
    private val diskSnapshot: MutableState<HomeCacheSnapshot?>,
    private val heroCache: SnapshotStateMap<String, CachedHeroItems>,
    private val heroMaxEntries: Int,
    private val heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    private val pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    private val rowCache: SnapshotStateMap<String, RowState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Until a snapshot has been loaded there is nothing to restore, and the caches stay
        // untouched.
        val snapshot = diskSnapshot.value ?: return
        // This loop runs before the heroByViewId loop, so a view present in both maps keeps this
        // entry, because the second loop skips keys already in heroCache.
        snapshot.heroEntriesByViewId.forEach { (viewId, cached) ->
            if (heroCache[viewId]?.items.isNullOrEmpty()) {
                heroCache[viewId] = cached.copy(
                    items = prepareHomeHeroItems(cached.items, heroMaxEntries),
                )
            }
            // These are cleared even when the existing cache entry was kept, so a view with
            // snapshot data is no longer marked as loading or as holding pending entries.
            heroLoadStateByViewId.remove(viewId)
            pendingHeroEntriesByViewId.remove(viewId)
        }
        // Unlike the loop above, an existing key blocks the write here even if its items list is
        // empty.
        snapshot.heroByViewId.forEach { (viewId, items) ->
            if (!heroCache.containsKey(viewId)) {
                heroCache[viewId] = CachedHeroItems(
                    savedAtMs = snapshot.savedAtMs,
                    items = prepareHomeHeroItems(items, heroMaxEntries),
                )
            }
            heroLoadStateByViewId.remove(viewId)
            pendingHeroEntriesByViewId.remove(viewId)
        }
        // A row counts as missing when it is absent or its item list is empty, so a populated live
        // row is never overwritten.
        snapshot.rowsByViewId.forEach { (viewId, row) ->
            if (rowCache[viewId]?.items.isNullOrEmpty()) {
                rowCache[viewId] = RowState(
                    items = row.items,
                    totalRecordCount = row.totalRecordCount,
                    savedAtMs = row.savedAtMs,
                )
            }
        }
    }
}
