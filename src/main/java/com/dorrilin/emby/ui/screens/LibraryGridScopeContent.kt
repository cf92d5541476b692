/*
 * Builds the lazy content of the library grid. For each result item it picks a poster URL, derives
 * the card's title, meta line, rating badge and progress, and emits a LibraryGridCard. Each card
 * is wired with focus properties, a preview key handler, a click action and a focus callback. When
 * more results are loading, available or failed, it appends one full-width footer. All inputs are
 * fixed constructor fields, so new values need a new instance. The id-keyed requester map and the
 * mutable states are shared by the cards, the key handler and the footer.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.ui.tv.TvMetrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.HttpUrl

/**
 * Content of the library LazyVerticalGrid: one card per result item, plus a full-width
 * load-more footer while more items are loading, available or failed to load.
 */
private class LibraryGridScopeContent(
    private val resultItems: List<BaseItemDto>,
    private val payload: LibraryItemsPayload,
    private val gridColumns: Int,
    private val sortFieldFocus: FocusRequester,
    private val gridVisualConfig: LibraryGridVisualConfig,
    private val demoPreset: MediaLibraryDemoPreset,
    private val imageLoader: ImageLoader,
    private val gridAspect: Float,
    private val activeGridFocusIndex: MutableState<Int?>,
    private val baseUrl: HttpUrl?,
    private val imageMaxWidth: Int,
    private val gridFocusRequesterByItemId: Map<String, FocusRequester>,
    private val canRetryLoadMore: Boolean,
    private val sortOrderFocus: FocusRequester,
    private val loadMoreRetryFocus: FocusRequester,
    private val lowEndUiDevice: Boolean,
    private val gridScope: CoroutineScope,
    private val pendingGridMove: MutableState<PendingLibraryGridMove?>,
    private val gridMoveJob: MutableState<Job?>,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val gridState: LazyGridState,
    private val topChromeVisible: Boolean,
    private val onLastNavigatedItemIdChange: (String?) -> Unit,
    private val onOpenDetails: (String) -> Unit,
    private val tv: TvMetrics,
    private val onRetryLoadMore: (Int) -> Unit,
) : (LazyGridScope) -> Unit {

    override fun invoke(grid: LazyGridScope) {
        // Items are keyed by id, so a card keeps its slot state and focus when the list grows or
        // reorders. Compose rejects duplicate keys, so ids in resultItems must be unique.
        grid.itemsIndexed(
            resultItems,
            key = { _, item -> item.id },
        ) { index, dto ->
            val title = dto.name ?: "(unnamed)"
            // The dedicated primaryImageTag wins over the "Primary" entry of the imageTags map. A
            // null map gives null rather than failing.
            val prim = dto.primaryImageTag ?: dto.imageTags?.get("Primary")
            val thumb = dto.imageTags?.get("Thumb")
            val imageUrl =
                when {
                    // Primary beats thumb, and a blank tag counts as absent. For example, prim ""
                    // with thumb "t1" skips to the thumb branch. Both blank falls through to a
                    // primary URL with a null tag.
                    !prim.isNullOrBlank() -> EmbyImages.itemPrimary(baseUrl, dto.id, prim, imageMaxWidth)
                    !thumb.isNullOrBlank() -> EmbyImages.itemThumb(baseUrl, dto.id, thumb, imageMaxWidth)
                    else -> EmbyImages.itemPrimary(baseUrl, dto.id, null, imageMaxWidth)
                }
            // The requester is resolved through the same id-keyed map that the key handler and
            // footer receive. That lets them move focus onto this card by item.
            val gridRequester =
                requesterForIndex(
                    items = resultItems,
                    gridFocusRequesterByItemId = gridFocusRequesterByItemId,
                    index = index,
                )
            // These derived values are recomputed on every composition of the item, with no
            // remember.
            val metaLine = buildMediaCardMeta(dto)
            val ratingBadge = formatRatingBadge(dto.communityRating)
            val progress = playbackProgress(dto)

            LibraryGridCard(
                gridAspect = gridAspect,
                radius = demoPreset.radius,
                titleMaxLines = gridVisualConfig.titleMaxLines,
                posterOwnsFocusFrame = gridVisualConfig.posterOwnsFocusFrame,
                bringEntireCardIntoViewOnFocus = gridVisualConfig.bringEntireCardIntoViewOnFocus,
                title = title,
                metaLine = metaLine,
                ratingBadge = ratingBadge,
                playbackProgress = progress,
                posterImageUrl = imageUrl,
                imageLoader = imageLoader,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(gridRequester)
                        .focusProperties(
                            remember(index, gridColumns, sortFieldFocus) {
                                // The handler is remembered on index, columns and the sort-field
                                // requester. The focusProperties argument then stays the same
                                // instance across recompositions. Being a data class, equal fields
                                // also compare equal.
                                GridFocusPropertiesHandler(
                                    itemIndex = index,
                                    gridColumns = gridColumns,
                                    sortFieldFocusRequester = sortFieldFocus,
                                )
                            },
                        )
                        .onPreviewKeyEvent(
                            GridPreviewKeyHandler(
                                index = index,
                                gridColumns = gridColumns,
                                items = resultItems,
                                retryEnabled = canRetryLoadMore,
                                itemScope = this,
                                sortOrderFocus = sortOrderFocus,
                                sortFieldFocus = sortFieldFocus,
                                retryFocusRequester = loadMoreRetryFocus,
                                lowEndUiDevice = lowEndUiDevice,
                                gridScope = gridScope,
                                pendingGridMove = pendingGridMove,
                                gridMoveJob = gridMoveJob,
                                boxWithConstraints = boxWithConstraints,
                                gridState = gridState,
                                gridFocusRequesterByItemId = gridFocusRequesterByItemId,
                                topChromeVisible = topChromeVisible,
                                activeGridFocusIndex = activeGridFocusIndex,
                            ),
                        ),
                onClick =
                    GridItemOpenAction(
                        onLastNavigatedItemIdChange = onLastNavigatedItemIdChange,
                        dto = dto,
                        onOpenDetails = onOpenDetails,
                    ),
                onFocus =
                    remember(index, activeGridFocusIndex) {
                        // The setter is remembered on index and the shared state, so onFocus keeps
                        // one instance while those are unchanged.
                        GridFocusIndexSetter(
                            index = index,
                            activeGridFocusIndex = activeGridFocusIndex,
                        )
                    },
            )
        }
        // Any of the three conditions shows the footer. An error message made only of whitespace
        // does not count. For example, loadingMore false, hasMore false and error "  " gives no
        // footer.
        if (payload.loadingMore || payload.hasMore || payload.loadMoreErrorMessage?.isNotBlank() == true) {
            // A null key falls back to the grid's default position-based key. Spanning maxLineSpan
            // keeps the footer on its own full row whatever gridColumns is.
            grid.item(
                key = null,
                span = { GridItemSpan(maxLineSpan) },
            ) {
                GridLoadMoreFooter(
                    canRetryLoadMore = canRetryLoadMore,
                    tv = tv,
                    loadMoreRetryFocus = loadMoreRetryFocus,
                    onRetryLoadMore = onRetryLoadMore,
                    payload = payload,
                    resultItems = resultItems,
                    gridFocusRequesterByItemId = gridFocusRequesterByItemId,
                )
            }
        }
    }
}

/**
 * This wraps gridItemFocusProperties with fixed arguments. Equal arguments then give equal
 * focus-properties lambdas between compositions.
 */
private data class GridFocusPropertiesHandler(
    val itemIndex: Int,
    val gridColumns: Int,
    val sortFieldFocusRequester: FocusRequester,
) : Function1<FocusProperties, Unit> {
    override fun invoke(props: FocusProperties) {
        gridItemFocusProperties(
            index = itemIndex,
            columns = gridColumns,
            props = props,
            sortFieldFocusRequester = sortFieldFocusRequester,
        )
    }
}

/**
 * This click action is a data class, so two actions for the same dto and callbacks compare equal.
 */
private data class GridItemOpenAction(
    val onLastNavigatedItemIdChange: (String?) -> Unit,
    val dto: BaseItemDto,
    val onOpenDetails: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The last-navigated id is reported before details open. Both callbacks receive the same
        // dto.id.
        onLastNavigatedItemIdChange(dto.id)
        onOpenDetails(dto.id)
    }
}

/**
 * This is the card's onFocus action. It writes the focused card's index into the state shared with
 * the key handler.
 */
private data class GridFocusIndexSetter(
    val index: Int,
    val activeGridFocusIndex: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() {
        // Focusing a card overwrites any earlier index. Nothing here clears the value back to
        // null.
        activeGridFocusIndex.value = index
    }
}
