/*
 * Loads rows for the first on-screen library views by passing each view, with the shared caches,
 * mutexes and disk snapshot, to loadRowForView one at a time. At most two rows are requested per
 * call, and each later request waits briefly first.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/** Load the first visible rows (one on low-end devices, otherwise two), spaced by a short delay. */
internal suspend fun loadVisibleRows(
    visibleIndices: List<Int>,
    lowEndUiDevice: Boolean,
    visibleViews: List<BaseItemDto>,
    rowLoadMutexByViewId: Map<String, Mutex>,
    rowCache: SnapshotStateMap<String, RowState>,
    api: EmbyApi,
    session: StoredSession,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
) {
    // With no visible rows, the function returns at once and spends no delay.
    if (visibleIndices.isEmpty()) return
    val cap = if (lowEndUiDevice) 1 else 2
    val slice = visibleIndices.take(cap)
    slice.forEachIndexed { i, idx ->
        val v = visibleViews.getOrNull(idx) ?: return@forEachIndexed
        // The pause depends on position in the slice, not on success, so a skipped missing view at
        // position 0 still makes the next load wait.
        if (i > 0) delay(80L)
        loadRowForView(
            rowLoadMutexByViewId,
            rowCache,
            api,
            session,
            cacheMutex,
            container,
            server,
            diskSnapshot,
            v,
        )
    }
}
