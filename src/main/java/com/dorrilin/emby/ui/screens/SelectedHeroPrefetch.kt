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

import kotlinx.coroutines.sync.Mutex

// Prefetches hero items for the currently selected view, leaving the trailing flags at their defaults.
internal suspend fun prefetchSelectedHero(
    selected: BaseItemDto,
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
) = prefetchHeroItems(
        heroLoadMutexByViewId,
        heroCache,
        heroLoadStateByViewId,
        api,
        session,
        heroMaxEntries,
        pendingHeroEntriesByViewId,
        hasDisplayedRealHero,
        heroChromeHasFocus,
        heroActionHasFocus,
        libraryRowHasFocus,
        resumeRowHasFocus,
        contentRowsHaveFocus,
        lastUserSelectAt,
        cacheMutex,
        container,
        server,
        diskSnapshot,
        selected,
    )
