/*
 * Fills a lazy grid with one card per search result and steers D-pad focus between the cards. Each
 * card is built from its item's title, poster URL, rating badge and playback progress. Its focus
 * requester is picked by the same index, so focusRequesters must be at least as long as items. Up
 * and Down compute a target index from columns and pass it to moveGridFocus, together with the
 * shared pendingGridMove and gridMoveJob state. Left on a first-column card calls onMoveLeft to
 * leave the grid, and keys that are not handled return false so they keep propagating.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.HttpUrl

@OptIn(ExperimentalFoundationApi::class)
private class SearchResultGridBuilder(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val imageMaxWidth: Int,
    private val imageLoader: ImageLoader,
    private val focusRequesters: List<FocusRequester>,
    private val onOpenDetails: (String) -> Unit,
    private val columns: Int,
    private val onMoveLeft: () -> Boolean,
    private val lowEndUiDevice: Boolean,
    private val gridScope: CoroutineScope,
    private val pendingGridMove: MutableState<PendingSearchGridMove?>,
    private val gridMoveJob: MutableState<Job?>,
    private val boxWithConstraintsScope: BoxWithConstraintsScope,
    private val gridState: LazyGridState,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.items(
            count = items.size,
            key = { index -> items[index].id },
            contentType = { index -> items[index]; null },
        ) { index ->
            val it = items[index]
            // Only episodes get a series prefix; for example, series "Show" and name "Pilot" give
            // "Show · Pilot".
            val seriesLabel = if (it.type == "Episode") it.seriesName else null
            // orEmpty turns a missing name into an empty string, which the card below then
            // replaces with a placeholder through ifBlank.
            val title = (seriesLabel?.let { sn -> "$sn · ${it.name}" } ?: it.name).orEmpty()
            val posterUrl = posterUrl(baseUrl, it, imageMaxWidth)
            val rating = formatRatingBadge(it.communityRating)
            SearchResultCard(
                title = title.ifBlank { "(未命名)" },
                subtitle = buildMediaCardMeta(it),
                badgeText = rating,
                progress = playbackProgress(it),
                imageUrl = posterUrl,
                imageLoader = imageLoader,
                onClick = { onOpenDetails(it.id) },
                modifier = Modifier
                    .focusRequester(focusRequesters[index])
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Returning true from a preview handler consumes the key, so handled
                        // directions stop the default focus search from also moving focus.
                        when (keyEvent.key) {
                            Key.DirectionLeft -> {
                                // Only first-column cells leave the grid to the left. With 4
                                // columns, index 8 calls onMoveLeft, while index 9 returns false
                                // and default focus movement handles it.
                                if (index % columns != 0) return@onPreviewKeyEvent false
                                return@onPreviewKeyEvent onMoveLeft()
                            }
                            Key.DirectionUp -> {
                                // Same column one row up. With 4 columns, index 6 targets 2, while
                                // index 2 gives -2 and the key is not consumed.
                                val target = index - columns
                                if (target < 0) return@onPreviewKeyEvent false
                                moveGridFocus(
                                    items = items,
                                    lowEndUiDevice = lowEndUiDevice,
                                    scope = gridScope,
                                    pendingGridMove = pendingGridMove,
                                    moveJob = gridMoveJob,
                                    boxScope = boxWithConstraintsScope,
                                    gridState = gridState,
                                    focusRequesters = focusRequesters,
                                    index = target,
                                )
                                // moveGridFocus is responsible for focusing the target, so the
                                // event is consumed here regardless of how that move completes.
                                return@onPreviewKeyEvent true
                            }
                            Key.DirectionDown -> {
                                // First index of the next row: with 4 columns, index 5 gives
                                // (1+1)*4 = 8. If that is at or past items.size, there is no row
                                // below and the key is passed on.
                                val rowStart = (index / columns + 1) * columns
                                if (rowStart >= items.size) return@onPreviewKeyEvent false
                                // Same column in the next row, clamped to that row's last item
                                val rowEnd = (rowStart + columns).coerceAtMost(items.size) - 1
                                val pos = index % columns
                                // With 10 items, 4 columns and index 7, rowStart is 8, rowEnd is
                                // min(12,10)-1 = 9 and pos is 3, so target 11 is clamped to 9.
                                val target = (rowStart + pos).coerceAtMost(rowEnd)
                                moveGridFocus(
                                    items = items,
                                    lowEndUiDevice = lowEndUiDevice,
                                    scope = gridScope,
                                    pendingGridMove = pendingGridMove,
                                    moveJob = gridMoveJob,
                                    boxScope = boxWithConstraintsScope,
                                    gridState = gridState,
                                    focusRequesters = focusRequesters,
                                    index = target,
                                )
                                return@onPreviewKeyEvent true
                            }
                            else -> return@onPreviewKeyEvent false
                        }
                    },
            )
        }
    }
}
