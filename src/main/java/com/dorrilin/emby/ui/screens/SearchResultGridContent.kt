/*
 * Lays out search results as a fixed-column lazy grid whose column count and tile width come from
 * the available width and the TV scale, and opens a result's details when its card is clicked.
 * Each card reads its own D-pad presses. Left and right go to the caller or to default focus
 * search, while up and down go through moveGridFocus. moveGridFocus keeps one coroutine per grid
 * that scrolls the target into view and asks its FocusRequester for focus, retrying briefly. The
 * requesters, the pending move and the running job are remembered against the current list of item
 * ids, so a new result list starts with fresh focus state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.TvMetrics
import com.dorrilin.emby.ui.tv.focusSafeInset
import com.dorrilin.emby.ui.tv.resolveImageRequestWidth
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.HttpUrl

/**
 * Renders the grid inside the caller's BoxWithConstraints, and launches focus moves in gridScope
 * rather than in a composition scope.
 */
@Composable
internal fun SearchResultGridContent(
        scope: BoxWithConstraintsScope,
        tv: TvMetrics,
        lowEndUiDevice: Boolean,
        items: List<BaseItemDto>,
        gridState: LazyGridState,
        baseUrl: HttpUrl?,
        imageLoader: ImageLoader,
        onOpenDetails: (String) -> Unit,
        onMoveLeft: () -> Boolean,
        gridScope: kotlinx.coroutines.CoroutineScope
) {
    // Pixel density, so the image request width can be given in pixels.
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    // Scaled and clamped, e.g. scale 1.2 gives 148.8dp, which is clamped to 136dp.
    val minTileWidth = (124.dp * tv.scale).coerceIn(112.dp, 136.dp)
    val gap = (8.dp * tv.scale).coerceIn(6.dp, 10.dp)
    // One gap is added to the width because n tiles need only n-1 gaps. At scale 1 on a 900dp box
    // this is (900+8)/(124+8) = 6.87, which truncates to 6 columns.
    val computedColumns = ((scope.maxWidth + gap) / (minTileWidth + gap)).toInt()
    // Clamped to 2..5 columns on low-end devices and 3..6 otherwise, whatever the width.
    val columns =
            computedColumns.coerceIn(
                    minimumValue = if (lowEndUiDevice) 2 else 3,
                    maximumValue = if (lowEndUiDevice) 5 else 6
            )
    // In the 6-column example this is (900 - 5*8)/6 = 143.3dp. It only sizes the poster request,
    // because GridCells.Fixed does the actual split.
    val itemWidth =
            ((scope.maxWidth - (gap * (columns - 1))) / columns).coerceAtLeast(minTileWidth)
    val imageWeBp =
            resolveImageRequestWidth(
                    tv = tv,
                    componentWidth = itemWidth,
                    density = density,
                    kind = TvImageKind.CONTENT,
                    lowEndUiDevice = lowEndUiDevice
            )
    // The remembers below are keyed on ids, not on the list itself, so the same results in a new
    // list instance keep their focus state.
    val itemIds = remember(items) { items.map { it.id } }
    // One requester per index, matched to tiles by position through getOrNull.
    val focusRequesters = remember(itemIds) { List(itemIds.size) { FocusRequester() } }
    // The latest up or down target that no move job has taken yet.
    val pendingGridMove = remember(itemIds) { mutableStateOf<PendingSearchGridMove?>(null) }
    // The job that drains pendingGridMove, kept so a second press does not start a second job.
    val moveJob = remember(itemIds) { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
            columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding =
                    androidx.compose.foundation.layout.PaddingValues(
                            start = tv.focusSafeInset,
                            top = tv.focusSafeInset,
                            end = tv.focusSafeInset + (2.dp * tv.scale).coerceAtLeast(0.dp),
                            bottom = tv.bottomListPad + tv.focusSafeInset
                    ),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
            content = {
                itemsIndexed(items, key = { _, item -> item.id ?: item.name.orEmpty() }) {
                        // Items without an id are keyed by name.
                        index,
                        item ->
                    SearchTile(
                            item = item,
                            baseUrl = baseUrl,
                            imageRequestWidthPx = imageWeBp,
                            imageLoader = imageLoader,
                            onClick = onOpenDetails,
                            tv = tv,
                            focusRequester = focusRequesters.getOrNull(index),
                            onMoveUp = {
                                if (index < columns) true
                                else {
                                    // Indexes below columns are the top row, where the key is
                                    // consumed with no move, so focus stays in the grid. Any other
                                    // index targets the same column one row up.
                                    moveGridFocus(
                                            items = items,
                                            lowEndUiDevice = lowEndUiDevice,
                                            scope = gridScope,
                                            pendingGridMove = pendingGridMove,
                                            moveJob = moveJob,
                                            boxScope = scope,
                                            gridState = gridState,
                                            focusRequesters = focusRequesters,
                                            index = index - columns
                                    )
                                    // Consumed at once, because the scroll and the focus change
                                    // happen later in the coroutine.
                                    true
                                }
                            },
                            onMoveDown = {
                                val nextIndex = index + columns
                                if (nextIndex >= items.size) true
                                else {
                                    // Runs only when a full row step stays in range. With 10 items
                                    // in 4 columns, index 7 targets 11, which is at least 10, so
                                    // focus stays even though items 8 and 9 sit below and to the
                                    // left.
                                    moveGridFocus(
                                            items = items,
                                            lowEndUiDevice = lowEndUiDevice,
                                            scope = gridScope,
                                            pendingGridMove = pendingGridMove,
                                            moveJob = moveJob,
                                            boxScope = scope,
                                            gridState = gridState,
                                            focusRequesters = focusRequesters,
                                            index = nextIndex
                                    )
                                    true
                                }
                            },
                            onMoveLeft = {
                                if (index % columns == 0) onMoveLeft() else false
                            },
                            onMoveRight = { false }
                    )
                }
            }
    )
}

// Keeps only the latest requested move; a running job picks it up instead of starting another.
internal fun moveGridFocus(
        items: List<BaseItemDto>,
        lowEndUiDevice: Boolean,
        scope: kotlinx.coroutines.CoroutineScope,
        pendingGridMove: MutableState<PendingSearchGridMove?>,
        moveJob: MutableState<kotlinx.coroutines.Job?>,
        boxScope: BoxWithConstraintsScope,
        gridState: LazyGridState,
        focusRequesters: List<FocusRequester>,
        index: Int,
) {
    // Out-of-range targets are dropped before they can replace a valid pending move.
    if (index !in items.indices) return
    // Overwrites any earlier pending target, so fast repeats collapse to the newest index.
    pendingGridMove.value =
            PendingSearchGridMove(
                    index = index,
                    maxAttempts = if (lowEndUiDevice) 1 else 2
            )
    // The active job will read the new pending value on its next loop pass.
    if (moveJob.value?.isActive == true) return
    moveJob.value =
            scope.launch {
                // Loops until no request is left, so moves queued during a scroll are handled by
                // this job.
                while (pendingGridMove.value != null) {
                    val request = pendingGridMove.value ?: break
                    // Cleared before the suspending call, so a request that arrives meanwhile
                    // shows up as non-null on the next pass.
                    pendingGridMove.value = null
                    val attempts =
                            if (pendingGridMove.value == null) request.maxAttempts else 1
                    requestGridFocus(
                            lowEndUiDevice = lowEndUiDevice,
                            items = items,
                            boxScope = boxScope,
                            gridState = gridState,
                            focusRequesters = focusRequesters,
                            index = request.index,
                            attempts = attempts
                    )
                }
            }
}

/**
 * Returns true as soon as one requestFocus call succeeds. It returns false for an invalid index or
 * when every attempt fails.
 */
private suspend fun requestGridFocus(
        lowEndUiDevice: Boolean,
        items: List<BaseItemDto>,
        boxScope: BoxWithConstraintsScope,
        gridState: LazyGridState,
        focusRequesters: List<FocusRequester>,
        index: Int,
        attempts: Int = if (lowEndUiDevice) 2 else 3
): Boolean {
    if (index !in items.indices) return false
    // At least one attempt is made even if attempts is zero or negative. Each attempt scrolls only
    // if the item is off screen, then asks for focus.
    repeat(attempts.coerceAtLeast(1)) { attempt ->
        if (!boxScope.run {
                    gridState.isIndexVisible(index)
                }) {
            // Scroll failures are swallowed, so the focus request below still runs.
            runCatching {
                gridState.tvSmoothScrollToItem(
                        index = index,
                        lowEndUiDevice = lowEndUiDevice
                )
            }
        }
        // The first attempt asks for focus right away. Later attempts first wait 8ms on low-end
        // devices or 14ms otherwise.
        if (attempt > 0) {
            delay(if (lowEndUiDevice) 8L else 14L)
        }
        // requestFocus throws when the requester is not attached to a composed tile, which counts
        // as a failed attempt. On success the return leaves requestGridFocus, because repeat and
        // onSuccess are inline.
        runCatching { focusRequesters[index].requestFocus() }
                .onSuccess { return true }
    }
    return false
}

/**
 * Uses the last measured layout, so a tile that is only partly on screen counts as visible.
 */
private fun androidx.compose.foundation.lazy.grid.LazyGridState.isIndexVisible(
        index: Int
): Boolean =
        layoutInfo.visibleItemsInfo.any { visibleItem -> visibleItem.index == index }

// One search result in the grid: its poster card, with the grid's own D-pad moves.
@Composable
private fun SearchTile(
        item: BaseItemDto,
        baseUrl: HttpUrl?,
        imageRequestWidthPx: Int,
        imageLoader: ImageLoader,
        onClick: (String) -> Unit,
        tv: TvMetrics,
        focusRequester: FocusRequester?,
        onMoveUp: () -> Boolean,
        onMoveDown: () -> Boolean,
        onMoveLeft: () -> Boolean,
        onMoveRight: () -> Boolean,
) {
    // Fills a SearchResultCard from the item and attaches the optional requester plus a key
    // handler that runs before the card's own handling.
    SearchResultCard(
            title = item.name.orEmpty(),
            subtitle = buildMediaCardMeta(item),
            badgeText = formatRatingBadge(item.communityRating),
            progress = playbackProgress(item),
            imageUrl = baseUrl?.let { posterUrl(it, item, imageRequestWidthPx) },
            imageLoader = imageLoader,
            onClick = { onClick(item.id) },
            modifier =
                    Modifier.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only KeyDown reaches here. Returning false lets Compose's
                                // default focus search move focus, so right always falls back to
                                // it.
                                when (event.key) {
                                    Key.DirectionUp -> onMoveUp()
                                    Key.DirectionDown -> onMoveDown()
                                    Key.DirectionLeft -> onMoveLeft()
                                    Key.DirectionRight -> onMoveRight()
                                    else -> false
                                }
                            }
    )
}
