/*
 * Builds the modifier for each card in the similar-items row. Only the card at index 0 gets the
 * similarEntryFocus requester, so focus that enters the row through that requester always lands on
 * the first card. Every card also gets a preview key handler, which sees Up presses before the
 * card does. All constructor values except similarEntryFocus's role as the entry target are passed
 * straight into each SimilarItemKeyHandler.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalComposeUiApi::class)
internal class SimilarItemModifier(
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
    private val similarRowState: LazyListState,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : Function2<BaseItemDto, Int, Modifier> {
    override fun invoke(item: BaseItemDto, index: Int): Modifier {
        // Each call creates a new handler instance. The item argument is not used; only the index
        // decides whether the focus requester is attached.
        return Modifier.then(if (index == 0) Modifier.focusRequester(similarEntryFocus) else Modifier).onPreviewKeyEvent(SimilarItemKeyHandler(hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus, similarSectionIndex, similarRowState, similarEntryFocus, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus))
    }
}
