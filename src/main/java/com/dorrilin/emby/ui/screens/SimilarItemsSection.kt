package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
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

/**
 * Lazy-list item content for the related-items row. Focus requesters, section indices and states
 * are passed unchanged to the per-card modifier. This lets Up from any card reach the episode rail
 * or the hero.
 */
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
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, flags: Int) {
        // The body is skipped only when the flags mark the inputs unchanged and the composer
        // allows skipping. Otherwise the row is composed again.
        if (flags and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end tracing share the same guard, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(285618508, flags, -1, "com.dorrilin.emby.ui.screens.EpisodeDetailsContent.<anonymous>.<anonymous>.<anonymous> (EpisodeDetailsContent.kt:331)")
            }
            // The chip count follows relatedItems.size. For example, 8 related items give a chip
            // built from 8.
            val chipText = buildDetailsCountChipText(relatedItems.size, "\u6761")
            // Keep the click callback stable until onOpenDetails changes
            composer.startReplaceableGroup(-1163514432)
            val callbackChanged = composer.changed(onOpenDetails)
            var remembered = composer.rememberedValue()
            // A new RelatedItemClick is stored on first composition or when onOpenDetails changes.
            // Otherwise the stored one is reused, so the rail keeps receiving the same callback
            // object.
            if (callbackChanged || remembered === Composer.Empty) {
                remembered = RelatedItemClick(onOpenDetails)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onItemClick = remembered as (BaseItemDto) -> Unit
            // This must close the group opened above before the rail is composed.
            composer.endReplaceableGroup()
            // No subtitle is passed (null), and poster width comes from tv.posterW.
            // similarRowState is the same state handed to the key handlers.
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
                composer,
                299062,
                0,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
