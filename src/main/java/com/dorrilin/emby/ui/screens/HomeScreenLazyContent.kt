/*
 * Builds the home screen's LazyColumn body as a fixed sequence of keyed items: the hero, a resume
 * banner, a library cover row, one row per entry of visibleViews and a bottom spacer. Beyond that
 * order and two emptiness checks it holds no logic of its own. Every focus requester, list state,
 * focus flag, cache and callback it receives goes unchanged to the per-item builders, so all items
 * read and write the same MutableState and SnapshotStateMap instances. As a (LazyListScope) ->
 * Unit it fits where a LazyColumn content lambda is expected, and each invoke registers the items
 * again from the constructor values.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.tv.TvMetrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** Body LazyColumn content for [HomeScreen]. */
internal class HomeScreenLazyContent(
    private val resumeItems: List<BaseItemDto>,
    private val visibleViews: List<BaseItemDto>,
    private val heroHeight: Dp,
    private val baseUrl: okhttp3.HttpUrl,
    private val imageLoader: ImageLoader,
    private val selectedView: BaseItemDto?,
    private val heroEntries: List<HomeHeroEntry>,
    private val topBarHomeFocus: FocusRequester,
    private val topBarSearchFocus: FocusRequester,
    private val topBarLogsFocus: FocusRequester,
    private val topBarSettingsFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val heroDetailsFocus: FocusRequester,
    private val lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    private val onOpenSearch: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    private val onOpenView: (String, String) -> Unit,
    private val onPlay: (String, Long, HomeFocusRestoreTarget) -> Unit,
    private val latestHeroEntriesState: State<List<HomeHeroEntry>>,
    private val heroSlideIndex: MutableState<Int>,
    private val lastUserSelectAt: MutableState<Long>,
    private val heroChromeHasFocus: MutableState<Boolean>,
    private val heroActionHasFocus: MutableState<Boolean>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val api: EmbyApi,
    private val session: StoredSession,
    private val heroCache: SnapshotStateMap<String, CachedHeroItems>,
    private val pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val cacheMutex: Mutex,
    private val container: AppContainer,
    private val server: StoredServer,
    private val diskSnapshot: MutableState<HomeCacheSnapshot?>,
    private val uiState: MutableState<UiState<HomePayload>>,
    private val focusMoveJob: MutableState<Job?>,
    private val focusMoveTag: MutableState<String?>,
    private val lowEndUiDevice: Boolean,
    private val resumeRowFirstFocus: FocusRequester,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val resumeRowListState: androidx.compose.foundation.lazy.LazyListState,
    private val thisBoxWithConstraints: BoxWithConstraintsScope,
    private val resumeRowHasFocus: MutableState<Boolean>,
    private val resumeFirstItemHasFocus: MutableState<Boolean>,
    private val libraryRowListState: androidx.compose.foundation.lazy.LazyListState,
    private val selectedViewIndex: MutableState<Int>,
    private val libraryCardFocusByViewId: Map<String, FocusRequester>,
    private val libraryRowHasFocus: MutableState<Boolean>,
    private val viewRowFirstFocusById: Map<String, FocusRequester>,
    private val viewRowListStateById: Map<String, androidx.compose.foundation.lazy.LazyListState>,
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    private val tv: TvMetrics,
    private val currentHeroEntry: HomeHeroEntry?,
    private val pagePad: Dp,
    private val cardGap: Dp,
    private val carouselViews: List<BaseItemDto>,
    private val latestPosterWidth: Dp,
) : (LazyListScope) -> Unit {
    // Items are registered in call order, and that order fixes their indexes in listState. With
    // three resume items and two visible views the list is hero 0, resume 1, libraries 2, view
    // rows 3 and 4, bottomPad 5. With no resume items, everything after the hero moves up by one,
    // so any index-based use of listState must allow for that shift.
    override fun invoke(lazyColumn: LazyListScope) {
        // Fixed string keys let LazyListState keep scroll position and per-item state tied to the
        // same item when the optional resume or library items appear or disappear above later
        // rows. The hero is always first and always present.
        lazyColumn.item(
            key = "hero",
        ) {
            // A new builder is created each time this item's content composes and is invoked at
            // once with the LazyItemScope receiver. Besides hero state it receives the resume,
            // library and view-row focus and list state, plus the caches, mutex, disk snapshot and
            // uiState.
            HomeHeroItemContent(
                heroHeight = heroHeight,
                baseUrl = baseUrl,
                imageLoader = imageLoader,
                selectedView = selectedView,
                heroEntries = heroEntries,
                topBarHomeFocus = topBarHomeFocus,
                topBarSearchFocus = topBarSearchFocus,
                topBarLogsFocus = topBarLogsFocus,
                topBarSettingsFocus = topBarSettingsFocus,
                heroPlayFocus = heroPlayFocus,
                heroDetailsFocus = heroDetailsFocus,
                lastHeroFocusTarget = lastHeroFocusTarget,
                lastFocusedHomeTarget = lastFocusedHomeTarget,
                onOpenSearch = onOpenSearch,
                onOpenSettings = onOpenSettings,
                onOpenDetails = onOpenDetails,
                onOpenView = onOpenView,
                onPlay = onPlay,
                latestHeroEntriesState = latestHeroEntriesState,
                heroSlideIndex = heroSlideIndex,
                lastUserSelectAt = lastUserSelectAt,
                heroChromeHasFocus = heroChromeHasFocus,
                heroActionHasFocus = heroActionHasFocus,
                ctx = ctx,
                scope = scope,
                api = api,
                session = session,
                heroCache = heroCache,
                pendingHeroEntriesByViewId = pendingHeroEntriesByViewId,
                rowCache = rowCache,
                cacheMutex = cacheMutex,
                container = container,
                server = server,
                diskSnapshot = diskSnapshot,
                uiState = uiState,
                resumeItems = resumeItems,
                visibleViews = visibleViews,
                focusMoveJob = focusMoveJob,
                focusMoveTag = focusMoveTag,
                lowEndUiDevice = lowEndUiDevice,
                resumeRowFirstFocus = resumeRowFirstFocus,
                listState = listState,
                resumeRowListState = resumeRowListState,
                thisBoxWithConstraints = thisBoxWithConstraints,
                resumeRowHasFocus = resumeRowHasFocus,
                resumeFirstItemHasFocus = resumeFirstItemHasFocus,
                libraryRowListState = libraryRowListState,
                selectedViewIndex = selectedViewIndex,
                libraryCardFocusByViewId = libraryCardFocusByViewId,
                libraryRowHasFocus = libraryRowHasFocus,
                viewRowFirstFocusById = viewRowFirstFocusById,
                viewRowListStateById = viewRowListStateById,
                viewRowHasFocusById = viewRowHasFocusById,
            )(this)
        }
        // An empty resumeItems list emits no resume item at all rather than an empty one, so the
        // key "resume" is absent and the following indexes shift down by one.
        if (resumeItems.isNotEmpty()) {
            lazyColumn.item(
                key = "resume",
            ) {
                // Alongside its own resume-row state, the banner gets the current hero entry, the
                // hero's play and details requesters, and the library row's focus map and selected
                // index, so it shares these objects with the hero and library items.
                HomeResumeBannerItem(
                    tv = tv,
                    currentHeroEntry = currentHeroEntry,
                    baseUrl = baseUrl,
                    resumeItems = resumeItems,
                    imageLoader = imageLoader,
                    pagePad = pagePad,
                    cardGap = cardGap,
                    onOpenDetails = onOpenDetails,
                    lastFocusedHomeTarget = lastFocusedHomeTarget,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    resumeFirstItemHasFocus = resumeFirstItemHasFocus,
                    server = server,
                    session = session,
                    resumeRowHasFocus = resumeRowHasFocus,
                    resumeRowListState = resumeRowListState,
                    lowEndUiDevice = lowEndUiDevice,
                    heroDetailsFocus = heroDetailsFocus,
                    heroPlayFocus = heroPlayFocus,
                    lastHeroFocusTarget = lastHeroFocusTarget,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    listState = listState,
                    thisBoxWithConstraints = thisBoxWithConstraints,
                    heroActionHasFocus = heroActionHasFocus,
                    heroChromeHasFocus = heroChromeHasFocus,
                    visibleViews = visibleViews,
                    libraryRowListState = libraryRowListState,
                    selectedViewIndex = selectedViewIndex,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    libraryRowHasFocus = libraryRowHasFocus,
                )(this)
            }
        }
        // The same rule holds for libraries: with no views there is no cover row, and the per-view
        // loop below adds nothing either, which leaves only the hero, the optional resume item and
        // bottomPad.
        if (visibleViews.isNotEmpty()) {
            lazyColumn.item(
                key = "libraries",
            ) {
                // Receives carouselViews and lastUserSelectAt in addition to the visible views,
                // plus rowCache and the per-view focus and list-state maps that the view rows
                // below also use.
                LibraryCoverRowItem(
                    baseUrl = baseUrl,
                    visibleViews = visibleViews,
                    imageLoader = imageLoader,
                    pagePad = pagePad,
                    cardGap = cardGap,
                    onOpenView = onOpenView,
                    lastFocusedHomeTarget = lastFocusedHomeTarget,
                    libraryRowHasFocus = libraryRowHasFocus,
                    server = server,
                    session = session,
                    libraryRowListState = libraryRowListState,
                    lowEndUiDevice = lowEndUiDevice,
                    selectedViewIndex = selectedViewIndex,
                    carouselViews = carouselViews,
                    lastUserSelectAt = lastUserSelectAt,
                    libraryCardFocusByViewId = libraryCardFocusByViewId,
                    resumeItems = resumeItems,
                    scope = scope,
                    focusMoveJob = focusMoveJob,
                    focusMoveTag = focusMoveTag,
                    resumeRowFirstFocus = resumeRowFirstFocus,
                    heroPlayFocus = heroPlayFocus,
                    listState = listState,
                    resumeRowListState = resumeRowListState,
                    boxScope = thisBoxWithConstraints,
                    resumeRowHasFocus = resumeRowHasFocus,
                    resumeFirstItemHasFocus = resumeFirstItemHasFocus,
                    heroDetailsFocus = heroDetailsFocus,
                    lastHeroFocusTarget = lastHeroFocusTarget,
                    heroActionHasFocus = heroActionHasFocus,
                    heroChromeHasFocus = heroChromeHasFocus,
                    rowCache = rowCache,
                    viewRowFirstFocusById = viewRowFirstFocusById,
                    viewRowListStateById = viewRowListStateById,
                    viewRowHasFocusById = viewRowHasFocusById,
                )
            }
        }
        // These local copies are taken once per invoke and captured by the per-row content lambda.
        // They hold the same values as visibleViews, pagePad, cardGap and latestPosterWidth, and
        // are passed under the builder's own parameter names.
        val views = visibleViews
        val horizontalContentPadding = pagePad
        val itemSpacing = cardGap
        val effectivePosterWidth = latestPosterWidth
        // Adds one item per visible view, keyed "view:" plus the view id. The prefix keeps these
        // keys apart from the fixed keys above. Lazy list keys must be unique, so two views with
        // the same id in visibleViews would make Compose throw. The row content ignores the view
        // itself and passes its index together with the full list.
        lazyColumn.itemsIndexed(
            items = views,
            key = { _, view ->
                "view:${view.id}"
            },
        ) { index, _ ->
            HomeScreenItemsIndexedItem(
                items = views,
                rowCache = rowCache,
                baseUrl = baseUrl,
                imageLoader = imageLoader,
                pagePad = horizontalContentPadding,
                cardGap = itemSpacing,
                latestPosterWidth = effectivePosterWidth,
                onOpenDetails = onOpenDetails,
                lastFocusedHomeTarget = lastFocusedHomeTarget,
                lowEndUiDevice = lowEndUiDevice,
                viewRowListStateById = viewRowListStateById,
                viewRowFirstFocusById = viewRowFirstFocusById,
                visibleViews = visibleViews,
                scope = scope,
                focusMoveJob = focusMoveJob,
                focusMoveTag = focusMoveTag,
                server = server,
                session = session,
                resumeItems = resumeItems,
                resumeRowFirstFocus = resumeRowFirstFocus,
                heroPlayFocus = heroPlayFocus,
                listState = listState,
                boxScope = thisBoxWithConstraints,
                viewRowHasFocusById = viewRowHasFocusById,
                libraryRowListState = libraryRowListState,
                selectedViewIndex = selectedViewIndex,
                libraryCardFocusByViewId = libraryCardFocusByViewId,
                libraryRowHasFocus = libraryRowHasFocus,
            )(this, index)
        }
        // Always added last, whether or not any optional items were emitted, and its content
        // depends only on tv.
        lazyColumn.item(
            key = "bottomPad",
        ) {
            // This is the only builder here that takes none of the shared focus, list or cache
            // state.
            BottomSpacerItem(
                tv = tv,
            )(this)
        }
    }
}
