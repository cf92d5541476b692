/*
 * Handles preview key events for the cards in the similar-items row, so the Up key can leave the
 * row. An Up key-down moves focus to the episode rail when there is one, and to the hero action
 * buttons otherwise. It forwards its whole captured state to requestEpisodeRailFocus, or part of
 * it to requestHeroFocus. It returns whichever result that call reports as the event's handled
 * flag.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalComposeUiApi::class)
internal class SimilarItemKeyHandler(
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
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only the key-down half of an Up press is acted on. The matching key-up comes back
        // unhandled.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp) {
            if (hasEpisodeRail) {
                // The episode rail takes priority over the hero, so Up from this row goes to the
                // rail whenever hasEpisodeRail is true.
                return requestEpisodeRailFocus(hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus, similarSectionIndex, similarRowState, similarEntryFocus, episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus)
            }
            // This call uses just the hero-related subset of the state, such as which action to
            // refocus and the lastHeroAnchor.
            return requestHeroFocus(secondaryActionLabel, primaryActionFocus, secondaryActionFocus, scope, lastHeroAnchor, listState, lowEndUiDevice)
        }
        // Returning false lets Left, Right, Down, confirm and all other keys continue to the
        // card's normal focus movement and click handling.
        return false
    }
}
