/*
 * Produces the modifier for each card in the media source rail from the source and its position.
 * The first card is bound to the shared entry focus requester, and every card gets a preview key
 * handler built from the same screen-wide focus requesters, list states and section indexes.
 * Because it is a preview handler, it sees key events before the card's own key handlers do.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dorrilin.emby.emby.MediaSourceInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values needed to build an EpisodeKeyHandler; mediaEntryFocus is used twice, as the
 * first card's requester and as an input to the handler.
 */
internal class MediaSourceModifier(
    private val mediaEntryFocus: FocusRequester,
    private val hasSimilar: Boolean,
    private val hasEpisodeRail: Boolean,
    private val hasMediaInfo: Boolean,
    private val scope: CoroutineScope,
    private val secondaryActionLabel: String?,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean,
    private val mediaCardIndex: Int?,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : (MediaSourceInfo, Int) -> Modifier {
    /**
     * For a rail of three sources, index 0 gets focusRequester(mediaEntryFocus) and indexes 1 and
     * 2 get the empty Modifier, so requesting mediaEntryFocus moves focus to the first card. Each
     * call creates a new EpisodeKeyHandler, so every card has its own handler instance.
     */
    override fun invoke(
        source: MediaSourceInfo,
        index: Int,
    ): Modifier =
        Modifier
            .then(if (index == 0) Modifier.focusRequester(mediaEntryFocus) else Modifier)
            .onPreviewKeyEvent(
                EpisodeKeyHandler(
                    hasSimilar = hasSimilar,
                    hasEpisodeRail = hasEpisodeRail,
                    hasMediaInfo = hasMediaInfo,
                    scope = scope,
                    secondaryActionLabel = secondaryActionLabel,
                    primaryActionFocus = primaryActionFocus,
                    secondaryActionFocus = secondaryActionFocus,
                    lastHeroAnchorState = lastHeroAnchorState,
                    listState = listState,
                    lowEndUiDevice = lowEndUiDevice,
                    mediaCardIndex = mediaCardIndex,
                    mediaEntryFocus = mediaEntryFocus,
                    similarSectionIndex = similarSectionIndex,
                    similarRowState = similarRowState,
                    similarEntryFocus = similarEntryFocus,
                    episodeSectionIndex = episodeSectionIndex,
                    episodeRailState = episodeRailState,
                    currentEpisodeIndex = currentEpisodeIndex,
                    episodeEntryFocus = episodeEntryFocus,
                ),
            )
}
