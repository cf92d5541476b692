/*
 * Lays out a TV media-library browsing screen. It has a padded scaffold, a header with a title and
 * two sort buttons, and a fixed-column lazy grid of poster cards, with a spinner or a retry banner
 * at the end, all sized from a viewport preset. D-pad Up and Down on a card are handled in code
 * rather than by default focus search. They write into one pending-move slot that a single
 * coroutine job drains through requestGridFocus, which scrolls the grid toward an anchor row and
 * retries the card's FocusRequester. Requesters live in a map keyed by item id, which the pane
 * prunes when the items change. The header reaches the grid through requesters for the top visible
 * row, and small modifiers bring focused elements into view before reporting that focus has
 * settled.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorrilin.emby.emby.EmbyImages
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvMetrics
import com.dorrilin.emby.ui.tv.TvViewportClass
import com.dorrilin.emby.ui.tv.focusSafeInset
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.resolveImageRequestWidth
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.dorrilin.emby.ui.components.FocusCard
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dorrilin.emby.ui.components.rememberTvImageRequest

/**
 * Page fill painted behind the whole scaffold.
 */
private val MediaLibraryPageBackground = Color(0xFF090A0C)

/**
 * Insets the scaffold horizontally only: start and end take the preset's safe margin, for example
 * 28 dp each on a LARGE viewport, while top and bottom stay 0 so the header offset and grid
 * padding handle vertical space.
 */
private fun mediaLibraryScaffoldPadding(preset: MediaLibraryDemoPreset): PaddingValues =
    PaddingValues(
        start = preset.safe,
        top = 0.dp,
        end = preset.safe,
        bottom = 0.dp,
    )

/**
 * Gap above the header, 55% of the safe margin clamped to 12..18 dp: XLARGE gives 34 × 0.55 =
 * 18.7, clamped to 18 dp; LARGE gives 15.4 dp; the default preset gives 24 × 0.55 = 13.2 dp.
 */
private fun mediaLibraryTopChromeOffset(preset: MediaLibraryDemoPreset): Dp =
    (preset.safe * 0.55f).coerceIn(12.dp, 18.dp)

/**
 * Grid padding uses tv.focusSafeInset on the sides and bottom but none on top, so the first grid
 * row starts right after the header column's section gap.
 */
private fun mediaLibraryGridContentPadding(tv: TvMetrics): PaddingValues =
    PaddingValues(
        start = tv.focusSafeInset,
        top = 0.dp,
        end = tv.focusSafeInset,
        bottom = tv.focusSafeInset,
    )

/**
 * Fills the screen with the page background and stacks the caller's content in a column with 16 dp
 * gaps, inset by the viewport preset's safe margin on the left and right.
 */
@Composable
fun MediaLibraryDemoScaffold(content: @Composable ColumnScope.() -> Unit) {
    val preset = rememberMediaLibraryDemoPreset()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MediaLibraryPageBackground)
            .drawWithCache { onDrawBehind {} },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(mediaLibraryScaffoldPadding(preset)),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Reads the current TvMetrics from the composition local and maps it straight to a preset; nothing
 * is cached, so a new LocalTvMetrics value yields a new preset on the next composition.
 */
@Composable
private fun rememberMediaLibraryDemoPreset(): MediaLibraryDemoPreset {
    val tv = LocalTvMetrics.current
    return resolveMediaLibraryDemoPreset(tv)
}

/**
 * Picks the column count, safe margin, gap, text sizes and corner radius by viewport class. XLARGE
 * and LARGE have their own values, and every other class falls to the 6-column default.
 */
private fun resolveMediaLibraryDemoPreset(tv: TvMetrics): MediaLibraryDemoPreset =
    when (tv.viewportClass) {
        TvViewportClass.XLARGE -> MediaLibraryDemoPreset(
            cols = 8,
            safe = 34.dp,
            gap = 22.dp,
            titleSizeSp = 32,
            metaSizeSp = 13,
            radius = 20.dp,
        )

        TvViewportClass.LARGE -> MediaLibraryDemoPreset(
            cols = 7,
            safe = 28.dp,
            gap = 18.dp,
            titleSizeSp = 28,
            metaSizeSp = 12,
            radius = 18.dp,
        )

        else -> MediaLibraryDemoPreset(
            cols = 6,
            safe = 24.dp,
            gap = 16.dp,
            titleSizeSp = 26,
            metaSizeSp = 12,
            radius = 16.dp,
        )
    }

/**
 * Success pane of the library grid: the header with its sort chips and the item grid,
 * together with the focus handling that moves between grid items and the header.
 */
@Composable
fun LibraryGridSuccessPane(
    payload: LibraryItemsPayload,
    headerTitle: String,
    sortField: LibrarySortField,
    sortOrder: LibrarySortOrder,
    onToggleSortField: () -> Unit,
    onToggleSortOrder: () -> Unit,
    sortFieldFocus: FocusRequester,
    sortOrderFocus: FocusRequester,
    sectionGap: Dp,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    gridState: LazyGridState,
    gridFocusRequesterByItemId: MutableMap<String, FocusRequester>,
    lowEndUiDevice: Boolean,
    parentId: String,
    restoreFocusItemId: String?,
    onRestoreFocusConsumed: () -> Unit,
    lastNavigatedItemId: String?,
    onLastNavigatedItemIdChange: (String?) -> Unit,
    didRequestFocus: Boolean,
    onDidRequestFocus: () -> Unit,
    onOpenDetails: (String) -> Unit,
    onRetryLoadMore: (Int) -> Unit,
) {
    // Everything below keys its remembered state on parentId, so switching libraries resets the
    // focus index, the move job, the pending move and the retry requester.
    val tv = LocalTvMetrics.current
    val demoPreset = rememberMediaLibraryDemoPreset()
    val items = payload.items
    val itemCount = items.size
    // remember has no keys here, so the visual config is resolved once for as long as this pane
    // stays in composition.
    val visualConfig = remember { resolveLibraryGridVisualConfig() }
    val targetAspectRatio = visualConfig.aspectRatio

    // Each time the items list changes, requesters whose ids are no longer in the list are
    // dropped. The shared map therefore holds at most one requester per current item; requesters
    // for new ids are created lazily by requesterForIndex.
    LaunchedEffect(items) {
        val incomingIds = items.map { it.id }.toSet()
        gridFocusRequesterByItemId.keys
            .filterNot { it in incomingIds }
            .forEach { gridFocusRequesterByItemId.remove(it) }
    }

    // BoxWithConstraints supplies maxWidth for the card-width math, and its scope is what
    // requestGridFocus receives as its scope parameter.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val spacing = demoPreset.gap
        // coerceAtLeast(1) keeps the divisions and the modulo by columns below from seeing zero.
        val columns = demoPreset.cols.coerceAtLeast(1)
        // Example: maxWidth 960 dp on a LARGE viewport (7 columns, 18 dp gap) gives (960 − 6 × 18)
        // / 7 = 852 / 7 ≈ 121.7 dp; narrower results are floored at 108 dp. This width is used
        // only to size the image request.
        val cardWidth =
            ((maxWidth - spacing * (columns - 1)) / columns).coerceAtLeast(108.dp)
        // Turns the card width into a pixel width for image URLs via resolveImageRequestWidth,
        // with the low-end flag. Every card receives the result as imageMaxWidthPx.
        val imageWidthPx = resolveImageRequestWidth(
            tv,
            cardWidth,
            density.density,
            TvImageKind.CONTENT,
            lowEndUiDevice,
            false,
        )
        // Index of the focused card. It starts as null, is set by a card's onFocused, and is
        // cleared again whenever focus is sent to the header.
        var activeGridFocusIndex by remember(parentId) { mutableStateOf<Int?>(null) }
        // The header stays visible until focus moves below the first grid row.
        val topChromeVisible = activeGridFocusIndex.let { it == null || it < columns }
        // Scope tied to this pane; the move job and the header-focus coroutines launched from it
        // are cancelled when the pane leaves composition.
        val coroutineScope = rememberCoroutineScope()
        // The job and the pending move are MutableState cells, not plain vars. The same cells go
        // to topVisibleGridFocusAttempt0 and topVisibleGridFocusAttempt1 below, so those see the
        // slot and job that moveGridFocus uses.
        val gridMoveJob = remember(parentId) { mutableStateOf<Job?>(null) }
        val pendingGridMove = remember(parentId) { mutableStateOf<PendingLibraryGridMove?>(null) }
        var moveJob by gridMoveJob
        var pendingMove by pendingGridMove
        // Requester for the retry banner. It is the target when Down is pressed on a card with no
        // card below it and the banner is shown.
        val loadMoreRetryFocus = remember(parentId) { FocusRequester() }

        // The retry banner appears only while more pages exist, no page is loading, and an error
        // message is present; a null or blank message counts as no error.
        val showLoadMoreErrorBanner =
            payload.hasMore &&
                !payload.loadingMore &&
                !payload.loadMoreErrorMessage.isNullOrBlank()
        // Down targets for the two sort buttons: the first card of the top visible row, and
        // (rowOffset 1) its second card. With 6 columns and item 7 the first visible, these are
        // items 6 and 7. Both are null when there are no items, and a row holding a single card
        // resolves both to that card.
        val headerDownFocus = topVisibleRowAlignedIndex(
            state = gridState,
            columns = columns,
            itemCount = itemCount,
            rowOffset = 0,
        )?.let { requesterForIndex(items, gridFocusRequesterByItemId, it) }
        val headerDownSecondFocus = topVisibleRowAlignedIndex(
            state = gridState,
            columns = columns,
            itemCount = itemCount,
            rowOffset = 1,
        )?.let { requesterForIndex(items, gridFocusRequesterByItemId, it) } ?: headerDownFocus

        // Local wrapper that binds the pane's items, grid state, column count and requester map.
        // Retries default to 2 on low-end devices and 3 otherwise.
        suspend fun requestGridFocus(
            index: Int,
            scrollMode: GridScrollMode,
            maxAttempts: Int = if (lowEndUiDevice) 2 else 3,
        ): Boolean = requestGridFocus(
            lowEndUiDevice = lowEndUiDevice,
            resultItems = items,
            scope = this,
            gridState = gridState,
            gridColumns = columns,
            gridFocusRequesterByItemId = gridFocusRequesterByItemId,
            index = index,
            availableScrollMode = scrollMode,
            attempts = maxAttempts,
        )

        // Queues a focus move and coalesces rapid key presses. Each call overwrites the single
        // pending slot; if a job is already running, the call returns and that job's loop picks up
        // the newest target. Out-of-range indices are ignored. Defaults are 1 attempt on low-end
        // devices and 2 otherwise.
        fun moveGridFocus(
            index: Int,
            scrollMode: GridScrollMode,
            maxAttempts: Int = if (lowEndUiDevice) 1 else 2,
        ) {
            if (index !in items.indices) return
            pendingMove = PendingLibraryGridMove(index, scrollMode, maxAttempts)
            // A running job picks up the newest pending move itself.
            if (moveJob?.isActive == true) return
            // The loop takes and clears the pending move before each request and exits once the
            // slot is empty. Moves queued while a request is suspended in a scroll or delay are
            // served by the same job, but only the latest one; intermediate targets are dropped.
            moveJob = coroutineScope.launch {
                while (true) {
                    val move = pendingMove ?: break
                    pendingMove = null
                    requestGridFocus(
                        index = move.index,
                        scrollMode = move.scrollMode,
                        maxAttempts = if (pendingMove == null) move.maxAttempts else 1,
                    )
                }
            }
        }

        // Sends focus to a header button. It clears activeGridFocusIndex so the header becomes
        // visible again; if the header was hidden, it first waits 16 ms on low-end devices or 8 ms
        // otherwise so the header can be composed. runCatching keeps a requester that cannot take
        // focus from throwing out of the coroutine.
        fun revealTopChromeAndRequestFocus(target: FocusRequester) {
            coroutineScope.launch {
                val needsReveal = !topChromeVisible
                activeGridFocusIndex = null
                // Wait for the header to come back before focusing into it.
                if (needsReveal) {
                    delay(if (lowEndUiDevice) 16L else 8L)
                }
                runCatching { target.requestFocus() }
            }
        }

        // Initial and restored focus, rerun when the item count, restore id or last navigated id
        // changes. Nothing happens with no items. A restore id found in the list wins: it is
        // recorded as the last navigated id, focused with an immediate scroll, then reported as
        // consumed. A restore id not in the list falls through to the normal path.
        LaunchedEffect(
            itemCount,
            restoreFocusItemId,
            lastNavigatedItemId,
        ) {
            if (itemCount <= 0) return@LaunchedEffect
            if (restoreFocusItemId != null) {
                val restoreIndex = items.indexOfFirst { it.id == restoreFocusItemId }
                if (restoreIndex >= 0) {
                    onLastNavigatedItemIdChange(restoreFocusItemId)
                    requestGridFocus(restoreIndex, GridScrollMode.IMMEDIATE)
                    onRestoreFocusConsumed()
                    return@LaunchedEffect
                }
            }
            // After didRequestFocus is set, no further automatic focus happens here; only a
            // restore id can move focus again.
            if (didRequestFocus) return@LaunchedEffect
            // Target is the last navigated item's index, or 0 when that id is null or no longer in
            // the list.
            val targetIndex = lastNavigatedItemId
                ?.let { movedId -> items.indexOfFirst { it.id == movedId } }
                ?.takeIf { it >= 0 }
                ?: 0
            // The flag is set only on reported success, so a failed first focus is tried again the
            // next time one of the effect's keys changes, for example when more items arrive.
            if (requestGridFocus(targetIndex, GridScrollMode.IMMEDIATE)) {
                onDidRequestFocus()
            }
        }

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header column is composed only while topChromeVisible. Once focus moves below
            // the first row, it leaves composition and the grid's weight(1f) takes the freed
            // height. Its sort-button requesters are detached meanwhile, so
            // revealTopChromeAndRequestFocus waits briefly before focusing them.
            if (topChromeVisible) {
                Column(
                    modifier = Modifier.padding(top = mediaLibraryTopChromeOffset(demoPreset)),
                    verticalArrangement = Arrangement.spacedBy(sectionGap),
                ) {
                // Positional arguments must stay in parameter order. headerDownFocus becomes the
                // sort field's down target and headerDownSecondFocus the sort order's. The two
                // attempt helpers become the field's and the order's down-key fallbacks.
                LibraryGridHeader(
                    headerTitle,
                    sortField,
                    sortOrder,
                    onToggleSortField,
                    onToggleSortOrder,
                    demoPreset,
                    sortFieldFocus,
                    sortOrderFocus,
                    headerDownFocus,
                    headerDownSecondFocus,
                    topVisibleGridFocusAttempt0(
                        gridState, columns, items, lowEndUiDevice, coroutineScope, pendingGridMove, gridMoveJob, this@BoxWithConstraints,
                        gridFocusRequesterByItemId,
                    ),
                    topVisibleGridFocusAttempt1(
                        gridState, columns, items, lowEndUiDevice, coroutineScope, pendingGridMove, gridMoveJob, this@BoxWithConstraints,
                        gridFocusRequesterByItemId,
                    ),
                )
                Text(
                    text = "全部内容",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }

            }

            // Fixed column count from the preset. focusGroup makes the grid one focus group, and
            // weight(1f) gives it all height left after the header.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusGroup(),
                state = gridState,
                contentPadding = mediaLibraryGridContentPadding(tv),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // Items are keyed by id, so each card's remembered state and its requester follow
                // the item when the list reorders.
                itemsIndexed(
                    items = items,
                    key = { _, item -> item.id },
                ) { index, item ->
                    val cardFocusRequester = requesterForIndex(items, gridFocusRequesterByItemId, index)
                    // Horizontal neighbours stay within one row. With 6 columns, index 6 starts a
                    // row (6 % 6 = 0) so it has no left neighbour, and index 5 ends one ((5 + 1) %
                    // 6 = 0) so it has no right neighbour. The final item has no right neighbour
                    // even mid-row, and a single column gives neither.
                    val leftNeighborIndex = if (columns > 1 && index % columns > 0) index - 1 else -1
                    val rightNeighborIndex = if (columns > 1 && (index + 1) % columns != 0 && (index + 1) < items.size) index + 1 else -1
                    BeanMediaPosterCard(
                        item = item,
                        baseUrl = baseUrl,
                        imageLoader = imageLoader,
                        aspectRatio = targetAspectRatio,
                        visualConfig = visualConfig,
                        label = item.name,
                        leftNeighborFocus = leftNeighborIndex.takeIf { it >= 0 }?.let {
                            requesterForIndex(items, gridFocusRequesterByItemId, it)
                        },
                        rightNeighborFocus = rightNeighborIndex.takeIf { it >= 0 }?.let {
                            requesterForIndex(items, gridFocusRequesterByItemId, it)
                        },
                        onFocused = {
                            activeGridFocusIndex = index
                            onLastNavigatedItemIdChange(item.id)
                        },
                        onMoveUp = {
                            if (index < columns) {
                                // From the first row, Up goes to the header: column 0 targets the
                                // sort-field button and any other column the sort-order button.
                                // Deeper rows queue an animated move to the card directly above.
                                revealTopChromeAndRequestFocus(
                                    if (index % columns == 0) sortFieldFocus else sortOrderFocus,
                                )
                            } else {
                                moveGridFocus(index - columns, GridScrollMode.ANIMATED)
                            }
                        },
                        onMoveDown = {
                            if (index + columns < items.size) {
                                // Down goes to the card one row below when it exists. In a partial
                                // last row it may not exist. Example: with 6 columns and 14 items,
                                // Down on index 8 finds no index 14, so it goes to the retry
                                // banner when shown and otherwise does nothing.
                                moveGridFocus(index + columns, GridScrollMode.ANIMATED)
                            } else if (showLoadMoreErrorBanner) {
                                runCatching { loadMoreRetryFocus.requestFocus() }
                            }
                        },
                        onOpenItem = onOpenDetails,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(cardFocusRequester),
                        imageMaxWidthPx = imageWidthPx,
                    )
                }
                // Spinner item shown while the next page loads; with no span given it occupies a
                // single grid cell.
                if (payload.loadingMore) {
                    item(key = "load_more") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
                if (showLoadMoreErrorBanner) {
                    // Error banner spanning the whole row (maxLineSpan). Retry passes the current
                    // item count to onRetryLoadMore.
                    item(key = "load_more_error", span = { GridItemSpan(maxLineSpan) }) {
                        BeanLoadMoreErrorBanner(
                            onRetry = { onRetryLoadMore(items.size) },
                            modifier = Modifier
                                .padding(horizontal = 14.dp)
                                .padding(top = 8.dp, bottom = 10.dp)
                                .focusRequester(loadMoreRetryFocus),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the item's requester from the shared map, creating and storing one on first use. The
 * card, its neighbours and every focus request therefore use the same instance for an id. An index
 * outside items throws.
 */
private fun requesterForIndex(
    items: List<BaseItemDto>,
    focusRequesters: MutableMap<String, FocusRequester>,
    index: Int,
): FocusRequester {
    val itemId = items[index].id
    return focusRequesters.getOrPut(itemId) { FocusRequester() }
}

/**
 * Finds the row holding the smallest visible item index and returns rowStart + rowOffset, clamped
 * to that row's last item. Indices at or past itemCount, such as the load-more entries, are
 * filtered out, and with nothing visible row 0 is used. Example: with 6 columns and 20 items,
 * smallest visible 7 gives row 6..11, and offset 1 gives 7.
 */
private fun topVisibleRowAlignedIndex(
    state: LazyGridState,
    columns: Int,
    itemCount: Int,
    rowOffset: Int,
): Int? {
    val visibleIndices = state.layoutInfo.visibleItemsInfo
        .map { it.index }
        .filter { it in 0 until itemCount }
    val top = visibleIndices.minOrNull() ?: 0
    val rowStart = (top / columns) * columns
    val rowEndExclusive = minOf(rowStart + columns, itemCount)
    // Null only when itemCount is 0 or less, because rowStart never exceeds a visible index below
    // itemCount. With 13 items and smallest visible 12, the row holds only 12, so offset 1 clamps
    // back to 12.
    if (rowStart >= rowEndExclusive) return null
    return (rowStart + rowOffset.coerceAtLeast(0))
        .coerceAtMost(rowEndExclusive - 1)
}

/**
 * Focuses a card of the top visible row without scrolling: its first card for attempt 0, its
 * second for attempt 1. Returns false when no row is laid out. The move goes through the pane's
 * pending move and job, so fast repeats collapse into one focus request.
 */
internal fun requestTopVisibleGridFocus(
    gridState: LazyGridState,
    gridColumns: Int,
    resultItems: List<BaseItemDto>,
    lowEndUiDevice: Boolean,
    gridScope: CoroutineScope,
    pendingGridMove: MutableState<PendingLibraryGridMove?>,
    gridMoveJob: MutableState<Job?>,
    scope: BoxWithConstraintsScope,
    gridFocusRequesterByItemId: MutableMap<String, FocusRequester>,
    settleAttempt: Int,
): Boolean {
    // settleAttempt doubles as the row offset: 0 picks the row's first card and 1 its second, with
    // negative values treated as 0.
    val index = topVisibleRowAlignedIndex(
        state = gridState,
        columns = gridColumns,
        itemCount = resultItems.size,
        rowOffset = settleAttempt,
    ) ?: return false
    // Queues a no-scroll move with 2 attempts. The slot is shared with the pane's moveGridFocus,
    // so a card move still pending at this moment is replaced.
    pendingGridMove.value = PendingLibraryGridMove(index, GridScrollMode.NONE, 2)
    // A running job will pick this move up, so true is returned before focus has actually moved.
    if (gridMoveJob.value?.isActive == true) return true
    // Same drain loop as moveGridFocus: take and clear the pending move, request focus, and repeat
    // until the slot is empty.
    gridMoveJob.value = gridScope.launch {
        while (true) {
            val move = pendingGridMove.value ?: break
            pendingGridMove.value = null
            requestGridFocus(
                lowEndUiDevice = lowEndUiDevice,
                resultItems = resultItems,
                scope = scope,
                gridState = gridState,
                gridColumns = gridColumns,
                gridFocusRequesterByItemId = gridFocusRequesterByItemId,
                index = move.index,
                availableScrollMode = move.scrollMode,
                attempts = if (pendingGridMove.value == null) move.maxAttempts else 1,
            )
        }
    }
    return true
}

/**
 * Focuses the card at [index], scrolling first as [availableScrollMode] asks; retried up to
 * [attempts] times while the grid lays the card out.
 */
internal suspend fun requestGridFocus(
    lowEndUiDevice: Boolean,
    resultItems: List<BaseItemDto>,
    scope: BoxWithConstraintsScope,
    gridState: LazyGridState,
    gridColumns: Int,
    gridFocusRequesterByItemId: MutableMap<String, FocusRequester>,
    index: Int,
    availableScrollMode: GridScrollMode,
    attempts: Int,
): Boolean {
    // Out-of-range indices fail without scrolling. Each attempt recomputes the anchor from the
    // current layout, so a scroll made by one attempt changes the next attempt's decision.
    if (index !in resultItems.indices) return false
    repeat(attempts.coerceAtLeast(1)) { attempt ->
        val anchorIndex = resolveGridAnchorIndex(
            items = resultItems,
            state = gridState,
            columns = gridColumns,
            lowEndUiDevice = lowEndUiDevice,
            index = index,
        )
        // NONE never scrolls. IMMEDIATE always scrolls, to the anchor row if there is one and
        // otherwise to the item itself. ANIMATED scrolls when the item sits near a viewport edge
        // (an anchor was found) or is not laid out at all.
        val shouldScroll = when (availableScrollMode) {
            GridScrollMode.NONE -> false
            GridScrollMode.IMMEDIATE -> true
            GridScrollMode.ANIMATED -> anchorIndex != null || !isIndexVisible(gridState, index)
        }
        // animate is true only for ANIMATED. A throwing scroll is swallowed so the focus request
        // still runs.
        if (shouldScroll) {
            runCatching {
                gridState.tvSmoothScrollToItem(
                    anchorIndex ?: index,
                    lowEndUiDevice,
                    animate = availableScrollMode == GridScrollMode.ANIMATED,
                )
            }
        }
        // Retries give the grid a moment to lay out the target item.
        if (attempt > 0) {
            // Attempts after the first wait 6 ms on low-end devices and 14 ms otherwise; the first
            // attempt requests focus right after any scroll.
            delay(if (lowEndUiDevice) 6L else 14L)
        }
        // Success means requestFocus returned without throwing. The first such attempt returns
        // true; otherwise false is returned after all attempts, and attempts below 1 count as 1.
        val focused = runCatching {
            requesterForIndex(resultItems, gridFocusRequesterByItemId, index).requestFocus()
        }
        if (focused.isSuccess) return true
    }
    return false
}

private fun isIndexVisible(
    state: LazyGridState,
    index: Int,
): Boolean {
    // True when the item is in the grid's current visible layout, including a partly visible item.
    return state.layoutInfo.visibleItemsInfo.any { it.index == index }
}

/**
 * Returns the index of the row start to scroll to when [index] sits at (or beyond) the top or
 * bottom visible row, or null when the item is already well inside the viewport.
 */
private fun resolveGridAnchorIndex(
    items: List<BaseItemDto>,
    state: LazyGridState,
    columns: Int,
    lowEndUiDevice: Boolean,
    index: Int,
): Int? {
    if (index !in items.indices) return null
    // Falls back to firstVisibleItemIndex when layout info lists no items; the last visible index
    // then equals the first, so one row is assumed.
    val firstVisibleItemIndex = state.layoutInfo.visibleItemsInfo.firstOrNull()?.index
        ?: state.firstVisibleItemIndex
    val lastVisibleItemIndex =
        state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: firstVisibleItemIndex
    val topRow = firstVisibleItemIndex / columns
    val bottomRow = lastVisibleItemIndex / columns
    val visibleRows = (bottomRow - topRow + 1).coerceAtLeast(1)
    // Without the low-end flag one row of margin applies: a target in the top two or bottom two
    // visible rows triggers a scroll. Low-end devices react only at the edge rows themselves.
    val anchorRowOffset = if (lowEndUiDevice) 0 else 1
    val targetRow = index / columns
    // Example: 6 columns with items 12..41 visible (rows 2..6, 5 rows) and margin 1. Target 20
    // (row 3 ≤ 3) anchors row 2, index 12. Target 40 (row 6 ≥ 5) anchors row 6 − (5 − 1 − 1) = 3,
    // index 18, leaving it second to last. Target 26 (row 4) gives null. The top rule is checked
    // first.
    val anchorRow = when {
        targetRow <= topRow + anchorRowOffset -> (targetRow - anchorRowOffset).coerceAtLeast(0)
        targetRow >= bottomRow - anchorRowOffset ->
            (targetRow - (visibleRows - anchorRowOffset - 1)).coerceAtLeast(0)
        else -> null
    }
    // Converts the anchor row to its first item index and clamps it to the list, so the result is
    // always a valid index.
    return anchorRow?.let { (it * columns).coerceIn(0, items.lastIndex) }
}

// Header of the library grid: the title on the left and the two sort buttons on the right.
// Pressing down on a sort button moves focus to its down target, or falls back to the given callback.
@Composable
internal fun LibraryGridHeader(
    title: String,
    sortField: LibrarySortField,
    sortOrder: LibrarySortOrder,
    onToggleSortField: () -> Unit,
    onToggleSortOrder: () -> Unit,
    demoPreset: MediaLibraryDemoPreset = MediaLibraryDemoPreset(6, 24.dp, 16.dp, 26, 12, 16.dp),
    sortFieldFocusRequester: FocusRequester? = null,
    sortOrderFocusRequester: FocusRequester? = null,
    sortFieldDownFocusRequester: FocusRequester? = null,
    sortOrderDownFocusRequester: FocusRequester? = null,
    onSortFieldMoveDown: (() -> Boolean)? = null,
    onSortOrderMoveDown: (() -> Boolean)? = null
) {
    // The title block and the sort buttons form one focus group spread across the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets the title column take the leftover width, so the buttons keep their own
        // size on the right while long titles ellipsize on one line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Media Library",
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.32f),
                    fontSize = demoPreset.metaSizeSp.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 2.6.sp
                )
            )
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = demoPreset.titleSizeSp.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-1.4).sp,
                    lineHeight = demoPreset.titleSizeSp.sp
                )
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LibraryHeaderButton(
                text = "排序：${sortField.label}",
                onClick = onToggleSortField,
                metaSizeSp = demoPreset.metaSizeSp,
                modifier = Modifier
                    .then(
                        if (sortFieldFocusRequester != null) Modifier.focusRequester(sortFieldFocusRequester)
                        else Modifier
                    )
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // The sort field's Down uses its own target and falls back to the sort
                            // order's target when only that one is given.
                            val target = sortFieldDownFocusRequester ?: sortOrderDownFocusRequester
                            // handled is true only when a target exists and requestFocus did not
                            // throw; runCatching turns a throw into false.
                            val handled = runCatching {
                                target?.requestFocus()
                                target != null
                            }.getOrDefault(false)
                            // true consumes the key. Otherwise the callback decides, and a missing
                            // callback or a false result lets Down continue to default focus
                            // handling, where focusProperties.down applies.
                            handled || onSortFieldMoveDown?.invoke() == true
                        } else {
                            false
                        }
                    }
                    .focusProperties {
                        // Right from the field button goes to the order button. Only directions
                        // with a non-null requester are overridden.
                        if (sortOrderFocusRequester != null) right = sortOrderFocusRequester
                        if (sortFieldDownFocusRequester != null) down = sortFieldDownFocusRequester
                    }
            )
            LibraryHeaderButton(
                text = sortOrder.label,
                onClick = onToggleSortOrder,
                metaSizeSp = demoPreset.metaSizeSp,
                modifier = Modifier
                    .then(
                        if (sortOrderFocusRequester != null) Modifier.focusRequester(sortOrderFocusRequester)
                        else Modifier
                    )
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // Unlike the field button, the order button has no fallback target;
                            // with none, its Down goes straight to onSortOrderMoveDown.
                            val target = sortOrderDownFocusRequester
                            val handled = runCatching {
                                target?.requestFocus()
                                target != null
                            }.getOrDefault(false)
                            handled || onSortOrderMoveDown?.invoke() == true
                        } else {
                            false
                        }
                    }
                    .focusProperties {
                        // Left returns to the field button, mirroring the field button's Right.
                        if (sortFieldFocusRequester != null) left = sortFieldFocusRequester
                        if (sortOrderDownFocusRequester != null) down = sortOrderDownFocusRequester
                    }
            )
        }
    }
}

// A focusable pill button that shows a single-line text label.
@Composable
internal fun LibraryHeaderButton(
    text: String,
    onClick: () -> Unit,
    metaSizeSp: Int,
    modifier: Modifier = Modifier,
) {
    // Focus reported by FocusCard brightens the label from 0.56 to 0.94 alpha.
    var focused by remember(text) { mutableStateOf(false) }

    FocusCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        containerColor = Color.White.copy(alpha = 0.03f),
        focusedContainerColor = Color.White.copy(alpha = 0.10f),
        shadowElevationUnfocused = 0.dp,
        shadowElevationFocused = 0.dp,
        focusedBorderColor = Color.White.copy(alpha = 0.82f),
        focusedBorderWidth = 1.dp,
        onFocusStateChanged = { focused = it },
    ) {
        Box(
            modifier = Modifier
                .padding(
                    horizontal = 13.dp,
                    vertical = 8.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = text,
                style = TextStyle(
                    fontSize = metaSizeSp.sp,
                    color = when {
                        focused -> Color.White.copy(alpha = 0.94f)
                        else -> Color.White.copy(alpha = 0.56f)
                    },
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// A focusable poster card with an image, gradients, an optional badge and title text,
// and an optional progress bar shown while focused.
@Composable
fun LibraryGridCard(
    title: String,
    subtitle: String? = null,
    badgeText: String? = null,
    progress: Float? = null,
    imageUrl: String?,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 2f / 3f,
    radius: Dp = 16.dp,
    titleMaxLines: Int = 1,
    posterOwnsFocusFrame: Boolean = true,
    bringEntireCardIntoViewOnFocus: Boolean = true,
    onFocused: (() -> Unit)? = null,
    onFocusSettled: (() -> Unit)? = null
) {
    // Image request built by rememberTvImageRequest with maxSizeDp 220. When it is null, no
    // AsyncImage is added and the backdrop colour with its gradients shows alone.
    val imageRequest: ImageRequest? = rememberTvImageRequest(
        url = imageUrl,
        maxSizeDp = 220
    )
    // Local focus flag that drives the card's opacity and the progress bar; remembered per title
    // and imageUrl.
    var focused by remember(title, imageUrl) { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // The requester sits on the outer Box, so the whole card, title included, is what gets
    // scrolled into view.
    val bringIntoViewRequester = remember(title, imageUrl) { BringIntoViewRequester() }
    val shape = RoundedCornerShape(radius)
    // A null progress counts as 0 and other values are clamped, e.g. 1.3 becomes 1.0 and −0.2
    // becomes 0; 0 hides the bar.
    val normalizedProgress = (progress ?: 0f).coerceIn(0f, 1f)
    val backdropColor = Color(0xFF0B0C10)

    Box(
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .graphicsLayer {
                alpha = when {
                    focused -> 1f
                    else -> 0.9f
                }
            }
    ) {
        // Only the white focus border marks focus.
        FocusCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            focusedScale = 1.035f,
            shadowElevationUnfocused = 0.dp,
            shadowElevationFocused = 18.dp,
            focusedBorderColor = Color.White.copy(alpha = 0.82f),
            focusedBorderWidth = 2.dp,
            onFocusStateChanged = { isFocused ->
                focused = isFocused
                if (isFocused && posterOwnsFocusFrame && bringEntireCardIntoViewOnFocus) {
                    // When the poster owns the focus frame and whole-card reveal is on,
                    // onFocusSettled runs after bringIntoView finishes in a coroutine; otherwise
                    // it runs at once. onFocused runs on every focus gain either way.
                    coroutineScope.launch {
                        bringIntoViewRequester.focusSettledBringIntoView(onFocusSettled)
                    }
                } else if (isFocused) {
                    onFocusSettled?.invoke()
                }
                if (isFocused) {
                    onFocused?.invoke()
                }
            }
        ) {
            // Layers inside the clipped poster area, drawn in order: backdrop, the image cropped
            // to fill, a radial highlight, a full-height gradient darkening toward the bottom, a
            // sheen over the top 34%, then badge, text and progress bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .clip(shape)
                    .background(backdropColor)
            ) {
                if (imageRequest != null) {
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = title,
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.30f),
                                    Color.Transparent
                                ),
                                center = Offset(0.24f, 0.16f),
                                radius = 0.22f
                            )
                        )
                )

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.06f),
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.10f),
                                    Color.Black.copy(alpha = 0.50f)
                                )
                            )
                        )
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.34f)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.12f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // Badge pill at the top start, only for non-blank text.
                if (!badgeText.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 12.dp, top = 12.dp)
                            .background(Color.Black.copy(alpha = 0.16f), RoundedCornerShape(999.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = badgeText,
                            style = TextStyle(
                                color = Color.White.copy(alpha = 0.84f),
                                fontSize = 10.sp
                            ),
                            maxLines = 1
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = title,
                        style = TextStyle(
                            color = Color.White.copy(alpha = 0.94f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.25).sp
                        ),
                        maxLines = titleMaxLines,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Subtitle line only for non-blank text; it is always one line, while the
                    // title uses titleMaxLines.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = TextStyle(
                                color = Color.White.copy(alpha = 0.62f),
                                fontSize = 11.sp
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Track with a fill whose width fraction is normalizedProgress, e.g. 0.25 fills a
                // quarter of the track; shown only while focused.
                if (focused && normalizedProgress > 0f) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 11.dp, end = 11.dp, bottom = 7.dp)
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(normalizedProgress)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color.White.copy(alpha = 0.86f))
                        )
                    }
                }
            }
        }
    }
}

// One library item as a LibraryGridCard: its primary image, meta line, rating badge and
// progress. Up and Down go to the grid's own moves; Left and Right stay within the row.
@Composable
internal fun BeanMediaPosterCard(
    item: BaseItemDto,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    aspectRatio: Float,
    visualConfig: LibraryGridVisualConfig,
    label: String?,
    leftNeighborFocus: FocusRequester?,
    rightNeighborFocus: FocusRequester?,
    onFocused: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onOpenItem: (String) -> Unit,
    modifier: Modifier = Modifier,
    imageMaxWidthPx: Int,
) {
    // The primary image tag comes from primaryImageTag, else from the "Primary" entry of
    // imageTags; with neither, imageUrl is null.
    val tag = item.primaryImageTag ?: item.imageTags?.get("Primary")
    // The image URL comes from EmbyImages.itemPrimary at imageMaxWidthPx, and click opens the item
    // by id.
    LibraryGridCard(
        title = label.orEmpty(),
        subtitle = buildMediaCardMeta(item),
        badgeText = formatRatingBadge(item.communityRating),
        progress = playbackProgress(item),
        imageUrl = tag?.let { EmbyImages.itemPrimary(baseUrl, item.id, it, maxWidth = imageMaxWidthPx) },
        imageLoader = imageLoader,
        onClick = { onOpenItem(item.id) },
        modifier = modifier
            .focusProperties {
                // At row edges the neighbour is null, and Cancel keeps focus in place instead of
                // moving to another row.
                left = leftNeighborFocus ?: FocusRequester.Cancel
                right = rightNeighborFocus ?: FocusRequester.Cancel
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Up and Down are always consumed, even when the callback does nothing, so default
                // focus search never moves vertically from a card. Only KeyDown is intercepted;
                // key-ups pass through.
                when (event.key) {
                    Key.DirectionUp -> {
                        onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            },
        aspectRatio = aspectRatio,
        titleMaxLines = visualConfig.titleMaxLines,
        posterOwnsFocusFrame = visualConfig.posterOwnsFocusFrame,
        bringEntireCardIntoViewOnFocus = visualConfig.bringEntireCardIntoViewOnFocus,
        onFocused = onFocused,
    )
}

// Shown under the grid when a next page failed to load; OK retries it.
@Composable
internal fun BeanLoadMoreErrorBanner(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Full-width pill that calls onRetry when clicked.
    FocusCard(
        onClick = onRetry,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(999.dp),
        containerColor = Color.White.copy(alpha = 0.03f),
        focusedContainerColor = Color.White.copy(alpha = 0.10f),
        focusedBorderColor = Color.White.copy(alpha = 0.82f),
        focusedBorderWidth = 1.dp,
    ) {
        Text(
            text = "加载更多失败，按确认重试",
            style = TextStyle(color = Color.White.copy(alpha = 0.86f), fontSize = 13.sp),
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
        )
    }
}

/**
 * Search bar that only displays the query: the text field is read-only and disabled and ignores
 * edits. OK, Enter and a click all call onVirtualKeyboardRequested. Up and Back are consumed even
 * when their callbacks are null.
 */
@Composable
private fun SearchInputCard(
    searchQuery: String,
    isSearchFocused: Boolean,
    controlSurface: Color,
    onSearchFocusChanged: (Boolean) -> Unit,
    onPressUp: (() -> Unit)?,
    onRequestTopBar: (() -> Unit)?,
    onVirtualKeyboardRequested: () -> Unit
) {
    // The icon tint animates over 180 ms between 0.86 and 0.52 alpha white as search focus
    // changes.
    val iconColor by animateColorAsState(
        targetValue = if (isSearchFocused) Color.White.copy(alpha = 0.86f) else Color.White.copy(alpha = 0.52f),
        animationSpec = tween(180),
        label = "search_icon_color"
    )
    // Modifier order matters: leftThirdOnFocus is outermost, so the bring-into-view covers the
    // whole bar before clipping, background and border apply.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .leftThirdOnFocus(
                active = isSearchFocused,
                onSettled = { }
            )
            .clip(RoundedCornerShape(999.dp))
            .background(controlSurface.copy(alpha = if (isSearchFocused) 0.96f else 0.88f))
            .border(
                1.dp,
                Color.White.copy(alpha = if (isSearchFocused) 0.18f else 0.10f),
                RoundedCornerShape(999.dp)
            )
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled. Enter and NumPadEnter do the same as a click.
                    when (event.key) {
                        Key.DirectionUp -> {
                            onPressUp?.invoke()
                            true
                        }
                        Key.Back -> {
                            onRequestTopBar?.invoke()
                            true
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            onVirtualKeyboardRequested()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClickLabel = "搜索"
            ) {
                onVirtualKeyboardRequested()
            }
            .semantics { contentDescription = "搜索" }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(16.dp)
        )
        // Focus changes of the text field go out through onSearchFocusChanged; the bar's look
        // follows the isSearchFocused value passed in.
        BasicTextField(
            value = searchQuery,
            onValueChange = { _ -> },
            readOnly = true,
            enabled = false,
            singleLine = true,
            textStyle = TextStyle(
                color = Color.White,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { onSearchFocusChanged(it.isFocused) },
            cursorBrush = SolidColor(Color.White),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder shows only for a blank query and is drawn beneath the inner
                    // text field.
                    if (searchQuery.isBlank()) {
                        Text(
                            text = "搜索",
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Brings the card into view, then reports that focus has settled; a failed request still reports.
 */
internal suspend fun BringIntoViewRequester.focusSettledBringIntoView(onSettled: (() -> Unit)?) {
    // runCatching also catches a CancellationException from bringIntoView, so onSettled can still
    // run when the caller's scope is cancelled mid-scroll.
    runCatching { bringIntoView() }
    onSettled?.invoke()
}

/**
 * While [active], brings this element into view and then calls [onSettled].
 */
internal fun Modifier.leftThirdOnFocus(active: Boolean, onSettled: () -> Unit): Modifier = composed {
    // One requester per modified element, kept across recompositions.
    val requester = remember { BringIntoViewRequester() }
    // Restarts whenever active changes. Only true triggers the reveal, and a change to false
    // cancels a reveal still in progress.
    LaunchedEffect(active) {
        if (active) requester.focusSettledBringIntoView(onSettled)
    }
    // Attaches the requester so the effect above scrolls this element.
    bringIntoViewRequester(requester)
}
