/*
 * Renders one card of an episode rail as a lazy-row item, called with the card's index, and keeps
 * the row scrolled to whichever card has focus. It looks up the item by index, marks it as current
 * when its id equals currentItemId, and applies the caller's per-index modifier and then a fixed
 * width. Each card shares one focusAlignScrollJob state and one rowScope with the other cards, so
 * only the newest alignment scroll stays alive.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvUiProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

internal class EpisodeRailItem(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val currentItemId: String?,
    private val itemModifier: (BaseItemDto, Int) -> Modifier,
    private val railCardWidth: Dp,
    private val onItemClick: (BaseItemDto) -> Unit,
    private val rowState: LazyListState,
    private val uiProfile: com.dorrilin.emby.ui.tv.TvUiProfile,
    private val rowScope: CoroutineScope,
    private val focusAlignScrollJob: MutableState<Job?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items' bounds, or the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // The current flag is false for every card when currentItemId is null, because item ids
        // are compared with ==.
        EpisodeRailCard(
            dto = item,
            url = baseUrl,
            loader = imageLoader,
            currentItem = item.id == currentItemId,
            onClick = EpisodeRailItemClick(onItemClick, item),
            modifier = itemModifier(item, index)
                .width(railCardWidth)
                .onFocusChanged { focusState ->
                    // Scrolls the row to the focused card, replacing any pending alignment scroll
                    if (focusState.isFocused) {
                        focusAlignScrollJob.value?.cancel()
                        focusAlignScrollJob.value = rowScope.launch {
                            // With the default offset of zero, the focused card is scrolled to the
                            // row's leading edge, not just into view.
                            rowState.animateScrollToItem(index)
                        }
                    }
                }
        )
    }
}
