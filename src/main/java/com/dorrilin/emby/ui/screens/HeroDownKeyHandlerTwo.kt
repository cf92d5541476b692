/*
 * Behaves the same as HeroDownKeyHandler. A KeyDown of DirectionDown is forwarded with all
 * captured sections, list states and focus requesters to requestTopContentFocusFromHero. The
 * result of that call is returned as the consumed flag. Any other key, or any key release, returns
 * false and is left to surrounding handlers.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class HeroDownKeyHandlerTwo(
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
) : (KeyEvent) -> Boolean {
    /**
     * Both the event type and the key must match. A DirectionDown KeyUp or a DirectionUp KeyDown
     * falls through to false.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = if (
        keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown
    ) {
        // The helper's Boolean decides whether Compose stops dispatching this event further.
        requestTopContentFocusFromHero(
            hasEpisodeRail, hasSimilar, hasMediaInfo, scope, secondaryActionLabel,
            primaryActionFocus, secondaryActionFocus, lastHeroAnchor, listState,
            lowEndUiDevice, mediaCardIndex, mediaEntryFocus,
            similarSectionIndex, similarRowState, similarEntryFocus,
            episodeSectionIndex, episodeRailState, currentEpisodeIndex, episodeEntryFocus
        )
    } else {
        false
    }
}
