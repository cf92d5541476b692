package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex

/**
 * Collector run from [HomeScreen] that watches the list position derived from the resume
 * items, the list state and the visible views, and loads the home rows for each new value.
 * Uses `collectLatest` so a newer position cancels the row loading started for an older one.
 */
internal class HomeScreenLatestCollector(
    private val resumeItems: List<BaseItemDto>,
    private val listState: LazyListState,
    private val visibleViews: List<BaseItemDto>,
    private val lowEndUiDevice: Boolean,
    private val rowLoadMutexByViewId: Map<String, Mutex>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val api: EmbyApi,
    private val session: StoredSession,
    private val cacheMutex: Mutex,
    private val container: AppContainer,
    private val server: StoredServer,
    private val diskSnapshotState: MutableState<HomeCacheSnapshot?>
) {
    /**
     * Suspends while the calling coroutine is active. snapshotFlow never completes by itself, so
     * this returns only through cancellation.
     */
    suspend fun collect() {
        snapshotFlow {
            // Re-run whenever snapshot state read here changes. distinctUntilChanged means a
            // change yielding the same index does not cancel and restart the in-flight row load.
            getResumeStartIndex(resumeItems, listState, visibleViews.size)
        }
            .distinctUntilChanged()
            .collectLatest(
                homeScreenLatestAction(
                    lowEndUiDevice = lowEndUiDevice,
                    visibleViews = visibleViews,
                    rowLoadMutexByViewId = rowLoadMutexByViewId,
                    rowCache = rowCache,
                    api = api,
                    session = session,
                    cacheMutex = cacheMutex,
                    container = container,
                    server = server,
                    diskSnapshotState = diskSnapshotState
                )
            )
    }
}
