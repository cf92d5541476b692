/*
 * Builds the content lambda for one indexed item of a lazy list of home-screen views, drawing that
 * view's row from the cached row state in rowCache, keyed by view id. Each index resolves to one
 * of three outcomes. A row that has items becomes a poster row with click and focus handlers. A
 * row that has loaded but is empty emits nothing. A row with no cache entry yet, or one still
 * loading, becomes a placeholder that carries the same left/right and focus wiring. All the
 * mutable state, focus requesters and list states are owned by the caller and shared with the
 * focus actions built here.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.HttpUrl

/**
 * NOTHING_TO_INLINE is suppressed because the only function-typed parameter, onOpenDetails, is
 * noinline. It must be noinline because the returned lambda stores it rather than calling it in
 * place. The lambda captures every parameter, so the caller's current values are read each time it
 * runs. items[index] throws IndexOutOfBoundsException for an index outside items, so callers must
 * size the list from items. rowCache[view.id] returns null until an entry exists for that view.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun HomeScreenItemsIndexedItem(
    items: List<BaseItemDto>,
    rowCache: SnapshotStateMap<String, RowState>,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    pagePad: Dp,
    cardGap: Dp,
    latestPosterWidth: Dp,
    noinline onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    lowEndUiDevice: Boolean,
    viewRowListStateById: Map<String, LazyListState>,
    viewRowFirstFocusById: Map<String, FocusRequester>,
    visibleViews: List<BaseItemDto>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    server: StoredServer,
    session: StoredSession,
    resumeItems: List<BaseItemDto>,
    resumeRowFirstFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    listState: LazyListState,
    boxScope: BoxWithConstraintsScope,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    libraryRowListState: LazyListState,
    selectedViewIndex: MutableState<Int>,
    libraryCardFocusByViewId: Map<String, FocusRequester>,
    libraryRowHasFocus: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index ->
        val view = items[index]
        val row = rowCache[view.id]
        val latestRowListState = HomeScreenRows.viewRowListState(
            viewRowListStateById = viewRowListStateById,
            viewId = view.id,
        )
        val latestItems = row?.items.orEmpty()
        if (latestItems.isNotEmpty()) {
            // The loading branch calls the same title builder, so the header text stays the same
            // when the placeholder is replaced by the real row.
            val latestTitle = buildHomeLatestRowTitle(view)
            // remember keeps one OpenDetailsFromHome instance across recompositions and rebuilds
            // it only when onOpenDetails or lastFocusedHomeTarget changes. Without it,
            // PosterRowSection would get a new onClick object on every recomposition.
            val latestOnOpen = remember(onOpenDetails, lastFocusedHomeTarget) { OpenDetailsFromHome(onOpenDetails, lastFocusedHomeTarget) }
            // onFocused stores the focused item id together with this view in
            // lastFocusedHomeTarget, which is the same state handed to OpenDetailsFromHome for
            // clicks. posterScale is 2f / 3f, about 0.667. The previous and next row actions
            // receive this item's index as viewIndex plus all the shared focus state. The
            // placeholder branch builds identical actions, so any change here must be mirrored
            // there. The first-poster focus requester and the row list state are both looked up by
            // view.id through HomeScreenRows.
            PosterRowSection(
                title = latestTitle,
                baseUrl = baseUrl,
                items = latestItems,
                imageLoader = imageLoader,
                pagePad = pagePad,
                cardGap = cardGap,
                posterWidth = latestPosterWidth,
                preloadRegionText = "最新入库",
                posterScale = 2f / 3f,
                onFocused = { itemId: String -> setLastFocusedHomeTarget(view, lastFocusedHomeTarget, itemId) },
                firstPosterFocusRequester = HomeScreenRows.viewRowFocusRequester(viewRowFirstFocusById, view.id),
                onClick = latestOnOpen,
                onRowLeft = PrevRowFocusAction(
                    viewIndex = index,
                    visibleViews = visibleViews,
                    rowCache = rowCache,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    server = server,
                    session = session,
                    resumeItems = resumeItems,
                    lowEndUiDevice = lowEndUiDevice,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    heroPlayFocus = heroPlayFocus,
                    viewRowFirstFocusById = viewRowFirstFocusById,
                    viewRowListStateById = viewRowListStateById,
                    listState = listState,
                    boxScope = boxScope,
                    viewRowHasFocusById = viewRowHasFocusById,
                    libraryRowListState = libraryRowListState,
                    selectedViewIndex = selectedViewIndex,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    libraryRowHasFocus = libraryRowHasFocus,
                ),
                onRowRight = NextRowFocusAction(
                    viewIndex = index,
                    visibleViews = visibleViews,
                    rowCache = rowCache,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    server = server,
                    session = session,
                    resumeItems = resumeItems,
                    lowEndUiDevice = lowEndUiDevice,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    heroPlayFocus = heroPlayFocus,
                    viewRowFirstFocusById = viewRowFirstFocusById,
                    viewRowListStateById = viewRowListStateById,
                    listState = listState,
                    boxScope = boxScope,
                    viewRowHasFocusById = viewRowHasFocusById,
                    libraryRowListState = libraryRowListState,
                    selectedViewIndex = selectedViewIndex,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    libraryRowHasFocus = libraryRowHasFocus,
                ),
                onRowFocusChanged = ViewRowFocusSetter(
                    viewRowHasFocusById = viewRowHasFocusById,
                    view = view,
                    server = server,
                    session = session,
                ),
                lazyRowState = latestRowListState,
                lowEndUiDevice = lowEndUiDevice,
            )
        } else if (row != null && !row.loading) {
            // Loaded but empty: the row is not shown.
        } else {
            // This branch is reached when row is null or row.loading is true while the row has no
            // items. For example, no cache entry gives a placeholder, and items=[] with
            // loading=true also gives a placeholder. items=[] with loading=false shows nothing.
            // items=[a] with loading=true takes the first branch and shows posters. Without items
            // there is nothing to click or load images for, so baseUrl, imageLoader, onClick and
            // onFocused are not passed. The focus requester, the focus actions and lazyRowState
            // are the same ones the poster branch uses.
            RowLoadingSection(
                title = buildHomeLatestRowTitle(view),
                pagePad = pagePad,
                cardGap = cardGap,
                posterWidth = latestPosterWidth,
                preloadRegionText = "最新入库",
                posterScale = 2f / 3f,
                firstPosterFocusRequester = HomeScreenRows.viewRowFocusRequester(viewRowFirstFocusById, view.id),
                onRowLeft = PrevRowFocusAction(
                    viewIndex = index,
                    visibleViews = visibleViews,
                    rowCache = rowCache,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    server = server,
                    session = session,
                    resumeItems = resumeItems,
                    lowEndUiDevice = lowEndUiDevice,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    heroPlayFocus = heroPlayFocus,
                    viewRowFirstFocusById = viewRowFirstFocusById,
                    viewRowListStateById = viewRowListStateById,
                    listState = listState,
                    boxScope = boxScope,
                    viewRowHasFocusById = viewRowHasFocusById,
                    libraryRowListState = libraryRowListState,
                    selectedViewIndex = selectedViewIndex,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    libraryRowHasFocus = libraryRowHasFocus,
                ),
                onRowRight = NextRowFocusAction(
                    viewIndex = index,
                    visibleViews = visibleViews,
                    rowCache = rowCache,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    server = server,
                    session = session,
                    resumeItems = resumeItems,
                    lowEndUiDevice = lowEndUiDevice,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    heroPlayFocus = heroPlayFocus,
                    viewRowFirstFocusById = viewRowFirstFocusById,
                    viewRowListStateById = viewRowListStateById,
                    listState = listState,
                    boxScope = boxScope,
                    viewRowHasFocusById = viewRowHasFocusById,
                    libraryRowListState = libraryRowListState,
                    selectedViewIndex = selectedViewIndex,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    libraryRowHasFocus = libraryRowHasFocus,
                ),
                onRowFocusChanged = ViewRowFocusSetter(
                    viewRowHasFocusById = viewRowHasFocusById,
                    view = view,
                    server = server,
                    session = session,
                ),
                lazyRowState = latestRowListState,
                lowEndUiDevice = lowEndUiDevice,
            )
        }
    }
