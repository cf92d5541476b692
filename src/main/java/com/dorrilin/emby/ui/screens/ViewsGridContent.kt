/*
 * Builds the TV home grid of library views as a fixed-column lazy grid of focusable cards, with
 * D-pad moves between cards handled in code rather than by default focus search. The composable
 * derives the column count and image request width from the available width, then keeps one
 * FocusRequester per item id, so a card's index doubles as its focus handle. Arrow presses call
 * scheduleGridFocusMove, which records the latest target and lets a single coroutine scroll to it
 * and retry focus through requestGridFocus. The private class is a second grid-content builder
 * that passes key handling to gridKeyHandler instead.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.PosterCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.TvMetrics
import com.dorrilin.emby.ui.tv.focusSafeInset
import com.dorrilin.emby.ui.tv.resolveImageRequestWidth
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/** Grid content for the library views: one poster card per view. */
private class ViewsGridContent(
    private val state: UiState<ItemsResult>,
    private val baseUrl: okhttp3.HttpUrl,
    private val imageMaxWidth: Int,
    private val focusRequesters: List<FocusRequester>,
    private val imageLoader: ImageLoader,
    private val columns: Int,
    private val itemCount: Int,
    private val logoutFocus: FocusRequester,
    private val lowEndUiDevice: Boolean,
    private val gridScope: CoroutineScope,
    private val pendingGridMove: androidx.compose.runtime.MutableState<PendingViewsGridMove?>,
    private val gridMoveJob: androidx.compose.runtime.MutableState<Job?>,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val gridState: LazyGridState,
    private val onOpenView: (String, String?) -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * Renders one view as a 16:9 poster card; the image tag comes from primaryImageTag, else the
     * "Primary" entry of imageTags, and key events for index i go to gridKeyHandler with the
     * shared move state.
     */
    @Composable
    private fun itemContent(i: Int, item: BaseItemDto) {
        val title = item.name ?: "(unnamed)"
        val tag = item.primaryImageTag ?: item.imageTags?.get("Primary")
        val url = EmbyImages.itemPrimary(baseUrl, item.id, tag, imageMaxWidth)
        val meta = buildLibraryViewMeta(item)
        PosterCard(
            title = title,
            imageUrl = url,
            imageLoader = imageLoader,
            onClick = { onOpenView(item.id, item.name) },
            aspectRatio = 16f / 9f,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesters[i])
                .onPreviewKeyEvent(
                    gridKeyHandler(
                        index = i,
                        columns = columns,
                        itemCount = itemCount,
                        logoutFocus = logoutFocus,
                        uiState = state,
                        lowEndUiDevice = lowEndUiDevice,
                        coroutineScope = gridScope,
                        pendingGridMove = pendingGridMove,
                        gridMoveJob = gridMoveJob,
                        boxWithConstraints = boxWithConstraints,
                        gridState = gridState,
                        focusRequesters = focusRequesters,
                    ),
                ),
            subtitle = meta,
            titleMaxLines = 1,
        )
    }

    /**
     * Only valid when state is UiState.Success, since the cast throws otherwise; item ids serve as
     * lazy keys, so they must be unique within the list.
     */
    override fun invoke(p1: LazyGridScope) {
        p1.itemsIndexed(
            items = (state as UiState.Success<ItemsResult>).value.items,
            key = { _, item -> item.id },
        ) { i, item -> itemContent(i, item) }
    }
}

@Composable
internal fun BoxWithConstraintsScope.ViewsGridContent(
    tv: TvMetrics,
    lowEndUiDevice: Boolean,
    state: UiState<ItemsResult>,
    itemCount: Int,
    gridState: LazyGridState,
    didRequestFocus: MutableState<Boolean>,
    logoutFocus: FocusRequester,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    gridScope: CoroutineScope,
    onOpenView: (String, String) -> Unit,
) {
    val density = LocalDensity.current.density
    // Fits as many minimum-width cells plus gaps as possible, e.g. maxWidth 900dp, gap 20dp,
    // gridMinCell 200dp gives 920/220 = 4.18, so 4 columns; at least one column is always kept.
    val columnCount = ((maxWidth + tv.itemGap) / (tv.gridMinCell + tv.itemGap)).toInt().coerceAtLeast(1)
    // Splits the width left after the gaps, e.g. (900 - 20*3)/4 = 210dp, but never below 84% of
    // gridMinCell.
    val itemWidth = ((maxWidth - tv.itemGap * (columnCount - 1)) / columnCount)
        .coerceAtLeast(tv.gridMinCell * 0.84f)
    val imageWidth = resolveImageRequestWidth(
        tv = tv,
        componentWidth = itemWidth,
        density = density,
        kind = TvImageKind.CONTENT,
        lowEndUiDevice = lowEndUiDevice,
        containerWidth = true,
    )
    // The caller must only compose this in the Success state, or the cast throws.
    val items = (state as UiState.Success<ItemsResult>).value.items
    val itemIds = remember(items) { items.map { item -> item.id } }
    // One requester per item, rebuilt with the move job and pending move whenever the id list
    // changes, so index i always matches items[i].
    val itemFocusRequesters = remember(itemIds) { List(itemIds.size) { FocusRequester() } }
    val activeGridFocusJob = remember(itemIds) { mutableStateOf<Job?>(null) }
    val pendingGridMove = remember(itemIds) { mutableStateOf<PendingViewsGridMove?>(null) }

    // Scrolls the target into view when needed and retries focusing it while the layout settles.
    suspend fun requestGridFocus(
        index: Int,
        animate: Boolean,
        maxAttempts: Int = if (lowEndUiDevice) 2 else 3,
    ): Boolean {
        // Out-of-range targets fail at once without scrolling.
        if (index !in 0 until items.size) return false
        val attempts = maxAttempts.coerceAtLeast(1)
        // Each attempt scrolls only when the target is off screen, waits a little after the first
        // try so the layout can settle, then stops as soon as a focus request succeeds. With the
        // low-end default of 2 attempts, the second one waits 8ms.
        repeat(attempts) {
            if (!isIndexVisible(gridState, index)) {
                runCatching {
                    gridState.tvSmoothScrollToItem(index, lowEndUiDevice, animate = animate)
                }
            }
            if (it > 0) delay(if (lowEndUiDevice) 8L else 14L)
            // requestFocus can throw while the card is not yet composed or attached, which is why
            // it is wrapped and retried.
            if (runCatching { itemFocusRequesters[index].requestFocus() }.isSuccess) return true
        }
        return false
    }

    // Rapid moves are coalesced: a single job always works on the latest pending target.
    fun scheduleGridFocusMove(index: Int) {
        if (index in 0 until items.size) {
            // A newer target overwrites any unprocessed one, so held-down keys jump straight to
            // the latest card.
            pendingGridMove.value = PendingViewsGridMove(index, true, if (lowEndUiDevice) 1 else 2)
            // A second coroutine starts only when no job is active; the running one picks up the
            // new target in its loop.
            if (activeGridFocusJob.value?.isActive != true) {
                activeGridFocusJob.value = gridScope.launch {
                    while (true) {
                        // The loop ends once no target is pending, and the next move starts a
                        // fresh job.
                        val pending = pendingGridMove.value ?: break
                        pendingGridMove.value = null
                        requestGridFocus(
                            index = pending.index,
                            animate = pending.animate,
                            maxAttempts = if (pendingGridMove.value == null) pending.maxAttempts else 1,
                        )
                    }
                }
            }
        }
    }

    // Runs once per screen session: didRequestFocus blocks reruns when items or count change. If
    // the first card can't take focus, focus goes to the logout control.
    LaunchedEffect(itemIds, itemCount) {
        if (didRequestFocus.value) return@LaunchedEffect
        val focused = itemCount > 0 && requestGridFocus(0, animate = false)
        if (!focused) runCatching { logoutFocus.requestFocus() }
        didRequestFocus.value = true
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = tv.focusSafeInset,
            top = tv.focusSafeInset,
            end = tv.focusSafeInset,
            bottom = tv.bottomListPad + tv.focusSafeInset,
        ),
        verticalArrangement = Arrangement.spacedBy(tv.itemGap),
        horizontalArrangement = Arrangement.spacedBy(tv.itemGap),
    ) {
        itemsIndexed(items, key = { _, it -> it.id }) { idx, v ->
            val focusRequester = itemFocusRequesters[idx]
            val pmodifier = remember(v.id) { Modifier.focusRequester(focusRequester) }
            TvFocusCard(
                cardHeight = tv.railCardHeight,
                focusRequester = focusRequester,
                onClick = { onOpenView(v.id, viewTitle(v)) },
                modifier = pmodifier,
                outlineWidth = tv.outlineWidth,
                enableDepth = !lowEndUiDevice,
                onMoveLeft = when {
                    // In the leftmost column the key is consumed, so focus stays put instead of
                    // leaving the grid; e.g. with 4 columns, index 4 is leftmost.
                    idx % columnCount == 0 -> {
                        { true }
                    }
                    idx - 1 >= 0 -> { {
                        scheduleGridFocusMove(idx - 1)
                        true
                    } }
                    else -> null
                },
                onMoveRight = if (idx + 1 < itemCount) { {
                    scheduleGridFocusMove(idx + 1)
                    true
                } } else null,
                onMoveUp = if (idx >= columnCount) { {
                    scheduleGridFocusMove(idx - columnCount)
                    true
                } } else ({
                    runCatching { logoutFocus.requestFocus() }
                    true
                }),
                onMoveDown = if (idx + columnCount < itemCount) { {
                    scheduleGridFocusMove(idx + columnCount)
                    true
                } } else ({ true }),
                accent = TvxColors.AccentBlue,
                shape = tvRowCardShape(lowEndUiDevice),
                currentItem = v,
            ) {
                // The server image is used when a primary tag exists; otherwise movie or TV
                // branding art is shown, and other view types draw nothing inside the card.
                when {
                    v.primaryTag != null ->
                        PosterImage(
                            imageModel = itemImageModel(
                                imageLoader = imageLoader,
                                baseUrl = baseUrl,
                                itemId = v.id,
                                refreshKey = v.primaryTag,
                                maxWidth = imageWidth,
                            ),
                            modifier = Modifier.fillMaxSize(),
                        )
                    v.type == ViewType.Movies ->
                        BrandMoviesArt(Modifier.fillMaxSize())
                    v.type == ViewType.Series || v.type == ViewType.Episodes ->
                        BrandTvShowsArt(Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * Checks the last measured layout, so a card only partly on screen still counts as visible and is
 * not scrolled to.
 */
private fun isIndexVisible(gridState: LazyGridState, index: Int): Boolean =
    gridState.layoutInfo.visibleItemsInfo.any { item -> item.index == index }
