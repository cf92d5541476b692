package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.resolveImageRequestWidth
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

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
    val tv = LocalTvMetrics.current
    val demoPreset = rememberMediaLibraryDemoPreset()
    val items = payload.items
    val itemCount = items.size
    val visualConfig = remember { resolveLibraryGridVisualConfig() }
    val targetAspectRatio = visualConfig.aspectRatio

    // Drops requesters whose item ids are no longer in the list, so the shared map only holds
    // current items.
    LaunchedEffect(items) {
        val incomingIds = items.map { it.id }.toSet()
        gridFocusRequesterByItemId.keys
            .filterNot { it in incomingIds }
            .forEach { gridFocusRequesterByItemId.remove(it) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val spacing = demoPreset.gap
        // At least one column keeps the row arithmetic free of division by zero.
        val columns = demoPreset.cols.coerceAtLeast(1)
        // For example, a width of 1000dp with 5 columns and a 20dp gap gives (1000 - 80) / 5 =
        // 184dp per card, with 108dp as the floor.
        val cardWidth =
            ((maxWidth - spacing * (columns - 1)) / columns).coerceAtLeast(108.dp)
        val imageWidthPx = resolveImageRequestWidth(
            tv,
            cardWidth,
            density.density,
            TvImageKind.CONTENT,
            lowEndUiDevice,
            false,
        )
        // Keyed by parentId, so switching libraries resets the tracked focus and the header shows
        // again.
        var activeGridFocusIndex by remember(parentId) { mutableStateOf<Int?>(null) }
        // The header stays visible until focus moves below the first grid row.
        val topChromeVisible = activeGridFocusIndex.let { it == null || it < columns }
        val coroutineScope = rememberCoroutineScope()
        var moveJob by remember(parentId) { mutableStateOf<Job?>(null) }
        var pendingMove by remember(parentId) { mutableStateOf<PendingLibraryGridMove?>(null) }
        val loadMoreRetryFocus = remember(parentId) { FocusRequester() }

        // The banner shows only when more pages exist, no load is in flight, and an error message
        // is present.
        val showLoadMoreErrorBanner =
            payload.hasMore &&
                !payload.loadingMore &&
                !payload.loadMoreErrorMessage.isNullOrBlank()
        val headerDownFocus = topVisibleRowAlignedIndex(
            state = gridState,
            columns = columns,
            itemCount = itemCount,
            rowOffset = 0,
        )?.let { requesterForIndex(items, gridFocusRequesterByItemId, it) }
        // Second card of the top visible row, clamped to the row's last card. It is null only when
        // the first is null too.
        val headerDownSecondFocus = topVisibleRowAlignedIndex(
            state = gridState,
            columns = columns,
            itemCount = itemCount,
            rowOffset = 1,
        )?.let { requesterForIndex(items, gridFocusRequesterByItemId, it) } ?: headerDownFocus

        suspend fun requestGridFocus(
            index: Int,
            scrollMode: GridScrollMode,
            maxAttempts: Int = if (lowEndUiDevice) 2 else 3,
        ): Boolean {
            if (index !in items.indices) return false
            val attempts = maxAttempts.coerceAtLeast(1)
            // The anchor is recomputed on every attempt because the previous scroll changed which
            // rows are visible.
            repeat(attempts) { attempt ->
                val anchorIndex = resolveGridAnchorIndex(
                    items = items,
                    state = gridState,
                    columns = columns,
                    lowEndUiDevice = lowEndUiDevice,
                    index = index,
                )
                val shouldScroll = when (scrollMode) {
                    GridScrollMode.NONE -> false
                    GridScrollMode.IMMEDIATE -> true
                    GridScrollMode.ANIMATED -> anchorIndex != null || !isIndexVisible(gridState, index)
                }
                if (shouldScroll) {
                    // A failed scroll is ignored so the focus request is still tried.
                    runCatching {
                        gridState.tvSmoothScrollToItem(
                            anchorIndex ?: index,
                            lowEndUiDevice,
                            animated = scrollMode == GridScrollMode.ANIMATED,
                        )
                    }
                }
                // Retries give the grid a moment to lay out the target item.
                if (attempt > 0) {
                    // The first attempt runs without delay; only retries wait.
                    delay(if (lowEndUiDevice) 6L else 14L)
                }
                // requestFocus throws while no composed node carries the requester yet; such a
                // failure counts as a missed attempt and the loop retries.
                val focused = runCatching {
                    requesterForIndex(items, gridFocusRequesterByItemId, index).requestFocus()
                }
                if (focused.isSuccess) return true
            }
            return false
        }

        fun moveGridFocus(
            index: Int,
            scrollMode: GridScrollMode,
            maxAttempts: Int = if (lowEndUiDevice) 1 else 2,
        ) {
            if (index !in items.indices) return
            // Only the newest pending move survives, so fast key repeats collapse into one focus
            // request instead of queueing.
            pendingMove = PendingLibraryGridMove(index, scrollMode, maxAttempts)
            // A running job picks up the newest pending move itself.
            if (moveJob?.isActive == true) return
            moveJob = coroutineScope.launch {
                // Drains moves that arrive while a request is suspended, then ends, so at most one
                // job runs per pane.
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

        fun requestTopVisibleGridFocus(rowOffset: Int): Boolean {
            val index = topVisibleRowAlignedIndex(
                state = gridState,
                columns = columns,
                itemCount = itemCount,
                rowOffset = rowOffset,
            ) ?: return false
            // The target row is already on screen, so focus is requested without scrolling.
            moveGridFocus(index, GridScrollMode.NONE, 2)
            return true
        }

        fun revealTopChromeAndRequestFocus(target: FocusRequester) {
            coroutineScope.launch {
                // Visibility is read before clearing the index, because clearing it is what brings
                // the header back.
                val needsReveal = !topChromeVisible
                activeGridFocusIndex = null
                // Wait for the header to come back before focusing into it.
                if (needsReveal) {
                    delay(if (lowEndUiDevice) 16L else 8L)
                }
                runCatching { target.requestFocus() }
            }
        }

        // Reruns when a page is appended, which lets a pending restore find an item that only
        // arrives later.
        LaunchedEffect(
            itemCount,
            restoreFocusItemId,
            lastNavigatedItemId,
        ) {
            if (itemCount <= 0) return@LaunchedEffect
            if (restoreFocusItemId != null) {
                val restoreIndex = items.indexOfFirst { it.id == restoreFocusItemId }
                if (restoreIndex >= 0) {
                    // Records the restored id before focusing, then marks the restore consumed so
                    // it does not run again.
                    onLastNavigatedItemIdChange(restoreFocusItemId)
                    requestGridFocus(restoreIndex, GridScrollMode.IMMEDIATE)
                    onRestoreFocusConsumed()
                    return@LaunchedEffect
                }
            }
            // The initial focus happens once. didRequestFocus is set only on success, so a failed
            // attempt is retried when the keys change.
            if (didRequestFocus) return@LaunchedEffect
            // Falls back to the first item when the last navigated id is absent from the current
            // page.
            val targetIndex = lastNavigatedItemId
                ?.let { movedId -> items.indexOfFirst { it.id == movedId } }
                ?.takeIf { it >= 0 }
                ?: 0
            if (requestGridFocus(targetIndex, GridScrollMode.IMMEDIATE)) {
                onDidRequestFocus()
            }
        }

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header leaves composition while focus is below the first row. Its focus
            // requesters are then unattached until it returns.
            if (topChromeVisible) {
                Column(
                    modifier = Modifier.padding(top = mediaLibraryTopChromeOffset(demoPreset)),
                    verticalArrangement = Arrangement.spacedBy(sectionGap),
                ) {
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
                    { requestTopVisibleGridFocus(0) },
                    { requestTopVisibleGridFocus(1) },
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
                // Items are keyed by id, so card state survives page appends. Ids must be unique,
                // or the lazy grid throws.
                itemsIndexed(
                    items = items,
                    key = { _, item -> item.id },
                ) { index, item ->
                    val cardFocusRequester = requesterForIndex(items, gridFocusRequesterByItemId, index)
                    // Horizontal neighbours stay within the row. With 5 columns, index 4 has no
                    // right neighbour and index 5 has no left one.
                    val leftNeighborIndex = if (columns > 1 && index % columns > 0) index - 1 else -1
                    val rightNeighborIndex = if (columns > 1 && (index + 1) % columns != 0 && (index + 1) < items.size) index + 1 else -1
                    BeanMediaPosterCard(
                        item = item,
                        baseUrl = baseUrl,
                        imageLoader = imageLoader,
                        aspectRatio = targetAspectRatio,
                        visualConfig = visualConfig,
                        label = item.name,
                        overlayInsetPx = demoPreset.overlayInset,
                        overlayMbiconSizeDp = demoPreset.overlayMbiconSize,
                        overlayMbiconGapDp = demoPreset.overlayMbiconGap,
                        nameLabelGap = demoPreset.nameLabelGap,
                        thumbBackgroundSeedKey = item.id,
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
                                revealTopChromeAndRequestFocus(
                                    if (index % columns == 0) sortFieldFocus else sortOrderFocus,
                                )
                            } else {
                                moveGridFocus(index - columns, GridScrollMode.ANIMATED)
                            }
                        },
                        onMoveDown = {
                            if (index + columns < items.size) {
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
 * Returns the same requester for an id on every call, creating it on first use. index must be
 * within items.
 */
private fun requesterForIndex(
    items: List<BaseItemDto>,
    focusRequesters: MutableMap<String, FocusRequester>,
    index: Int,
): FocusRequester {
    val itemId = items[index].id
    return focusRequesters.getOrPut(itemId) { FocusRequester() }
}

private fun topVisibleRowAlignedIndex(
    state: LazyGridState,
    columns: Int,
    itemCount: Int,
    rowOffset: Int,
): Int? {
    // Drops the load-more and error items, whose indices are at or past itemCount, so only real
    // cards are considered.
    val visibleIndices = state.layoutInfo.visibleItemsInfo
        .map { it.index }
        .filter { it in 0 until itemCount }
    // Assumes the top when nothing is laid out yet.
    val top = visibleIndices.minOrNull() ?: 0
    // Rounds down to the start of the row. With top 7 and 5 columns this gives 5.
    val rowStart = (top / columns) * columns
    val rowEndExclusive = minOf(rowStart + columns, itemCount)
    // Null when no card exists at that row start, for example on an empty list.
    if (rowStart >= rowEndExclusive) return null
    // Clamps to the last card of a short final row.
    return (rowStart + rowOffset.coerceAtLeast(0))
        .coerceAtMost(rowEndExclusive - 1)
}

private fun isIndexVisible(
    state: LazyGridState,
    index: Int,
): Boolean {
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
    // Falls back to the state's first visible index when the layout currently reports no visible
    // items.
    val firstVisibleItemIndex = state.layoutInfo.visibleItemsInfo.firstOrNull()?.index
        ?: state.firstVisibleItemIndex
    val lastVisibleItemIndex =
        state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: firstVisibleItemIndex
    val topRow = firstVisibleItemIndex / columns
    val bottomRow = lastVisibleItemIndex / columns
    val visibleRows = (bottomRow - topRow + 1).coerceAtLeast(1)
    // Low-end devices scroll only when the target reaches the edge row itself; others keep one row
    // of margin.
    val anchorRowOffset = if (lowEndUiDevice) 0 else 1
    val targetRow = index / columns
    // Chooses a row-start anchor that keeps a margin row past the edge. With 5 columns, visible
    // rows 2..5 and offset 1, moving down to row 6 gives anchor row 6 - (4 - 1 - 1) = 4 (index
    // 20), leaving one row below the target. Moving up to row 2 gives anchor row 1 (index 5).
    val anchorRow = when {
        targetRow <= topRow + anchorRowOffset -> (targetRow - anchorRowOffset).coerceAtLeast(0)
        targetRow >= bottomRow - anchorRowOffset ->
            (targetRow - (visibleRows - anchorRowOffset - 1)).coerceAtLeast(0)
        else -> null
    }
    // Converts the anchor row to its first item index, clamped to the list range.
    return anchorRow?.let { (it * columns).coerceIn(0, items.lastIndex) }
}
