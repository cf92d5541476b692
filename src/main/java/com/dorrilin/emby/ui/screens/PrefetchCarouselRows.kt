/*
 * Prefetches rows for the selected carousel view and its two neighbours, calling loadRowForView
 * for each in the order selected, next, previous. The selected index is read once at the start, so
 * a change during the delays does not alter which rows load.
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

/**
 * Prefetch library rows around the selected carousel index (selected, next, previous),
 * spacing the loads with a short delay.
 */
internal suspend fun prefetchCarouselRows(
    carouselViews: List<BaseItemDto>,
    selectedViewIndex: MutableState<Int>,
    lowEndUiDevice: Boolean,
    rowLoadMutexByViewId: MutableMap<String, Mutex>,
    rowCache: SnapshotStateMap<String, RowState>,
    api: EmbyApi,
    session: StoredSession,
    cacheMutex: Mutex,
    container: AppContainer,
    server: StoredServer,
    diskSnapshot: MutableState<HomeCacheSnapshot?>,
) {
    if (carouselViews.isEmpty()) return
    val n = carouselViews.size
    val centerIdx = selectedViewIndex.value
    val prefetchIndices = buildList {
        // Indices outside the list are dropped: with n = 5 and centerIdx = 4 the list becomes 4,
        // 3, and with centerIdx = 0 it becomes 0, 1.
        if (centerIdx in 0 until n) add(centerIdx)
        if (centerIdx + 1 in 0 until n) add(centerIdx + 1)
        if (centerIdx - 1 in 0 until n) add(centerIdx - 1)
    }.distinct()
    prefetchIndices.forEachIndexed { i, idx ->
        val v = carouselViews.getOrNull(idx) ?: return@forEachIndexed
        // Waits 160 ms on low-end devices and 90 ms otherwise, before every load except the first.
        if (i > 0) delay(if (lowEndUiDevice) 160L else 90L)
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
