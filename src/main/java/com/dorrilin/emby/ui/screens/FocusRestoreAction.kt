/*
 * Moves focus from the hero to the first content section that exists below it. The episode rail is
 * tried first, then the similar-items row, then the media info card, and nothing happens when none
 * of them exists. Every focus requester, list state and section index is captured at construction
 * and passed on unchanged to the matching request helper.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Each helper lower in the order receives fewer of the captured values. The media helper needs
 * none of the similar or episode state, and the similar helper needs none of the episode state.
 */
internal class FocusRestoreAction(
    private val hasEpisodeRail: Boolean,
    private val hasSimilar: Boolean,
    private val hasMediaInfo: Boolean,
    private val scope: CoroutineScope,
    private val secondaryActionLabel: String,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<com.dorrilin.emby.ui.screens.EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean,
    private val mediaCardIndex: Int?,
    private val mediaEntryFocus: FocusRequester,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // The first true flag wins. With hasEpisodeRail and hasSimilar both true, only
        // requestEpisodeRailFocus runs, and the similar row is never tried in that call.
        when {
            hasEpisodeRail -> requestEpisodeRailFocus(
                hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel,
                primaryActionFocus, secondaryActionFocus, lastHeroAnchor,
                listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus,
                similarSectionIndex, similarRowState, similarEntryFocus,
                episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus
            )
            // This branch is reached only when hasEpisodeRail is false, so the episode section
            // index, rail state and current episode index are not passed.
            hasSimilar -> requestSimilarFocus(
                hasSimilar, hasMediaInfo, scope, secondaryActionLabel,
                primaryActionFocus, secondaryActionFocus, lastHeroAnchor,
                listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus,
                similarSectionIndex, similarRowState, similarEntryFocus
            )
            // This branch is reached only when there is neither an episode rail nor a similar row.
            hasMediaInfo -> requestMediaFocus(
                hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus,
                secondaryActionFocus, lastHeroAnchor, listState,
                lowEndUiDevice, mediaCardIndex, mediaEntryFocus
            )
            else -> Unit
        }
    }
}
