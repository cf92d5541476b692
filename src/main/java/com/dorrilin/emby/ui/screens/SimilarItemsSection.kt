/*
 * Draws, as one lazy-list item, the related-items rail: a titled header with a count chip and
 * poster cards that are tv.posterW wide. The section is padded by outerPadH, and the row is
 * scrolled through similarRowState. Clicking a card opens its details by id through
 * RelatedItemClick. Almost all the other constructor parameters exist only to be passed on to
 * SimilarItemModifier, so that pressing Up on any card can route focus to the episode rail or the
 * hero actions.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvMetrics
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl
import androidx.compose.foundation.layout.padding

internal class SimilarItemsSection(
    private val relatedItems: List<BaseItemDto>,
    private val tv: TvMetrics,
    private val outerPadH: Dp,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val rowEndPad: Dp,
    private val similarRowState: LazyListState,
    private val onOpenDetails: (String) -> Unit,
    private val similarEntryFocus: FocusRequester,
    private val hasEpisodeRail: Boolean,
    private val hasSimilar: Boolean,
    private val hasMediaInfo: Boolean,
    private val scope: CoroutineScope,
    private val secondaryActionLabel: String,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean,
    private val mediaCardIndex: Int?,
    private val mediaEntryFocus: FocusRequester,
    private val similarSectionIndex: Int?,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // With 8 related items, the chip is built from the count 8 and this section's unit suffix.
        val chipText = buildDetailsCountChipText(relatedItems.size, "\u6761")
        // Keep the open callback stable until onOpenDetails changes
        val onItemClick = remember(onOpenDetails) { RelatedItemClick(onOpenDetails) }
        // The second header text is passed as null here. The modifier factory is rebuilt on every
        // recomposition, unlike the remembered click callback.
        DetailsShowcaseRailSection(
            "相关推荐",
            null,
            chipText,
            relatedItems,
            baseUrl,
            imageLoader,
            rowEndPad,
            tv.posterW,
            Modifier.padding(horizontal = outerPadH),
            similarRowState,
            SimilarItemModifier(similarEntryFocus, hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus, similarSectionIndex, similarRowState, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus),
            onItemClick,
        )
    }
}
