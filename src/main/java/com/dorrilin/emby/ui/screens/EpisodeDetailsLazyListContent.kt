/*
 * Builds the episode details screen as a LazyListScope content lambda. A hero item always comes
 * first and a bottom spacer always comes last. Between them, the episode rail, the similar row,
 * and the media info header plus media row are added only when their flags are set. The class
 * holds every value those sections need and gives each section its share when invoked. The hero,
 * rail, similar and media rows receive the same focus requesters, row states, lastHeroAnchor and
 * outer list state, so each of them can act on focus and scrolling in the other sections.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.ui.tv.TvMetrics

import kotlinx.coroutines.CoroutineScope

import okhttp3.HttpUrl

/**
 * Holds the captured values for the list content. The three has* flags decide which items exist,
 * and the section index fields are passed on to the rows that use them.
 */
private class EpisodeDetailsLazyListContent(
    private val hasEpisodeRail: Boolean,
    private val hasSimilar: Boolean,
    private val hasMediaInfo: Boolean,
    private val heroHeight: Dp,
    private val heroUrl: String?,
    private val item: BaseItemDto,
    private val imageLoader: ImageLoader,
    private val primaryActionLabel: String,
    private val secondaryActionLabel: String,
    private val onPlay: (String) -> Unit,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val outerPadH: Dp,
    private val outerPadV: Dp,
    private val lowEndUiDevice: Boolean,
    private val scope: CoroutineScope,
    private val lastHeroAnchor: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val mediaCardIndex: Int?,
    private val mediaEntryFocus: FocusRequester,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
    private val seasonEpisodes: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val rowEndPad: Dp,
    private val onOpenDetails: (String) -> Unit,
    private val relatedItems: List<BaseItemDto>,
    private val tv: TvMetrics,
    private val mediaSources: List<MediaSourceInfo>,
    private val mediaRowState: LazyListState
) : Function1<LazyListScope, Unit> {

    // Items are added in a fixed order, so each item's position follows from the flags. With all
    // three flags set, the list is hero 0, rail 1, similar 2, media header 3, media row 4, spacer
    // 5. With only hasMediaInfo set, it is hero 0, header 1, media row 2, spacer 3.
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item { EpisodeHeroItem(heroHeight, heroUrl, item, imageLoader, primaryActionLabel, secondaryActionLabel, onPlay, primaryActionFocus, secondaryActionFocus, outerPadH, outerPadV, lowEndUiDevice, hasEpisodeRail, hasSimilar, hasMediaInfo, scope, lastHeroAnchor, listState, mediaCardIndex, mediaEntryFocus, similarSectionIndex, similarRowState, similarEntryFocus, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus) }
        
        if (hasEpisodeRail) {
            lazyListScope.item { EpisodeRailRow(seasonEpisodes, item, baseUrl, imageLoader, episodeRailState, rowEndPad, outerPadH, onOpenDetails, currentEpisodeIndex, episodeEntryFocus, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, scope, lastHeroAnchor, listState, lowEndUiDevice) }
        }
        
        if (hasSimilar) {
            lazyListScope.item { EpisodeSimilarRow(relatedItems, tv, outerPadH, baseUrl, imageLoader, rowEndPad, similarRowState, onOpenDetails, similarEntryFocus, hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus, similarSectionIndex, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus) }
        }
        
        // The header and the media row are added as two separate items, so media info takes up two
        // list positions.
        if (hasMediaInfo) {
            lazyListScope.item { EpisodeMediaInfoHeader(mediaSources, outerPadH) }
            lazyListScope.item { EpisodeMediaRow(mediaSources, mediaRowState, rowEndPad, outerPadH, onPlay, mediaEntryFocus, hasSimilar, hasEpisodeRail, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState, lowEndUiDevice, mediaCardIndex, similarSectionIndex, similarRowState, similarEntryFocus, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus) }
        }
        
        // The spacer is added unconditionally, so even with no optional sections the list has two
        // items.
        lazyListScope.item { EpisodeBottomSpacer(tv) }
    }
}
