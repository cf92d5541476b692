/*
 * Renders one entry of a lazy rail as a DetailsShowcaseCard. The lazy list calls it with an index,
 * and the item at that index gets a click handler bound to it and a modifier from itemModifier
 * with a focus listener chained on. Every card's listener shares the same row state, coroutine
 * scope and job holder, so focusing a new card cancels the previous card's alignment scroll.
 */
package com.dorrilin.emby.ui.screens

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
import okhttp3.HttpUrl

internal class DetailsShowcaseRailItem(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val railCardWidth: Dp,
    private val itemModifier: (BaseItemDto, Int) -> Modifier,
    private val onItemClick: (BaseItemDto) -> Unit,
    private val effectiveRowState: LazyListState,
    private val uiProfile: TvUiProfile,
    private val rowScope: CoroutineScope,
    private val focusAlignScrollJobDelegate: MutableState<Job?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must fall within items, or the lookup throws.
        val item = items[index]
        // The focus listener is appended after itemModifier's result, so the caller's per-item
        // modifiers come first in the chain and focus tracking is added on top.
        DetailsShowcaseCard(
            baseUrl = baseUrl,
            item = item,
            imageLoader = imageLoader,
            onClick = DetailsShowcaseRailCardClick(
                onItemClick = onItemClick,
                railItem = item,
            ),
            cardWidth = railCardWidth,
            modifier = itemModifier(item, index).onFocusChanged(
                DetailsShowcaseRailFocusListener(
                    effectiveRowState = effectiveRowState,
                    index = index,
                    uiProfile = uiProfile,
                    rowScope = rowScope,
                    focusAlignScrollJobDelegate = focusAlignScrollJobDelegate,
                )
            ),
        )
    }
}
