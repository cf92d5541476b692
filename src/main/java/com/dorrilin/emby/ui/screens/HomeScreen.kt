package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Shows the cached home snapshot first, then reloads resume items and library views from the
// server unless the cached resume list is recent and non-empty and no refresh is forced.
private suspend fun refreshHomeRoot(
    mutex: Mutex,
    snapshotState: MutableState<HomeCacheSnapshot?>,
    container: AppContainer,
    server: StoredServer,
    session: StoredSession,
    homeState: MutableState<UiState<HomePayload>>,
    api: EmbyApi,
    saveMutex: Mutex,
    forceRefresh: Boolean,
    showLoading: Boolean
) {
    // Refreshes run one at a time, so a waiting call sees the snapshot the previous one wrote.
    mutex.withLock {
        // The in-memory snapshot wins over disk, and a failed disk load counts as no cache.
        val saved = readSnapshot(snapshotState) ?: runCatching {
            container.homeCache.load(server.id, session.userId, server.baseUrl)
        }.getOrNull()
        snapshotState.value = saved
        // Cached views are applied only if the screen has no Success yet, so a newer in-memory
        // result is not replaced by older cache.
        saved?.let { snapshot ->
            snapshot.views.takeIf { views ->
                views != null && readHomeState(homeState) !is UiState.Success
            }?.let {
                writeHomeState(
                    homeState,
                    UiState.Success(HomePayload(snapshot.resume, it))
                )
            }
        }

        val now = System.currentTimeMillis()
        // Cache counts as fresh for 1,080,000 ms (18 minutes) after savedAtMs, and only with at
        // least one resume item. An empty or null resume list always refetches.
        val cacheFresh = saved?.let { snapshot ->
            now - snapshot.savedAtMs < 1_080_000L &&
                !snapshot.resume?.items.isNullOrEmpty()
        } ?: false
        if (!forceRefresh && cacheFresh) return@withLock

        // Loading is shown only when no cached views exist, so cached content is never blanked.
        if (showLoading && saved?.views == null) {
            writeHomeState(homeState, UiState.Loading)
        }
        runCatching {
            val resume = fetchRecentResumableItems(api, session.userId)
            val recentlyPlayed = fetchRecentPlayedItems(api, session.userId)
            val mergedResume = mergeRecentPlaybackItems(resume, recentlyPlayed)
            val views = api.getViews(
                session.userId,
                "ImageTags,BackdropImageTags,PrimaryImageAspectRatio,CollectionType"
            )
            val fetchedAt = System.currentTimeMillis()
            // Fields other than views and resume carry over, and savedAtMs restarts the freshness
            // window.
            val displaySnapshot = (saved ?: HomeCacheSnapshot(savedAtMs = fetchedAt)).copy(
                savedAtMs = fetchedAt,
                views = views,
                resume = mergedResume
            )
            saveMutex.withLock {
                writeSnapshot(snapshotState, displaySnapshot)
                container.homeCache.scheduleSave(
                    serverId = server.id,
                    userId = session.userId,
                    baseUrl = server.baseUrl,
                    snapshot = displaySnapshot,
                    delayMs = 120L
                )
            }
            writeHomeState(homeState, UiState.Success(HomePayload(mergedResume, views)))
        }.onFailure { error ->
            error.rethrowIfCancellation()

            // On failure, content already shown stays in place. The error appears only when no
            // cached views and no earlier success exist.
            if (saved?.views == null && readHomeState(homeState) !is UiState.Success) {
                writeHomeState(
                    homeState,
                    UiState.Error(error.mapContentLoadFailureMessage())
                )
            }
        }
    }
}

private fun writeHomeState(
    state: MutableState<UiState<HomePayload>>,
    value: UiState<HomePayload>
) {
    state.value = value
}

private fun writeSnapshot(
    state: MutableState<HomeCacheSnapshot?>,
    value: HomeCacheSnapshot?
) {
    state.value = value
}

private fun readHomeState(state: MutableState<UiState<HomePayload>>): UiState<HomePayload> = state.value

private fun readSnapshot(state: MutableState<HomeCacheSnapshot?>): HomeCacheSnapshot? = state.value

private fun readLong(state: MutableState<Long>): Long = state.value

private fun writeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
