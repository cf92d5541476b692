/*
 * Routes a D-pad up press to one of three focus helpers, chosen by which sections exist. The flags
 * and indices are fixed when the handler is built, so it must be rebuilt when the section layout
 * changes. The focus requesters, list states and last hero anchor are passed through to the
 * helpers and shared with them.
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

/** Handles D-pad up on a media source card: focuses the similar row, else the episode rail, else the hero actions. */
internal class EpisodeKeyHandler(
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
    private val mediaEntryFocus: FocusRequester,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * The result is whatever the chosen helper returns, so a failed focus move can leave the key
     * event unconsumed.
     */
    override fun invoke(it: KeyEvent): Boolean {
        // Only key-down events are checked, so the matching key-up, and any other key, returns
        // false and is left unconsumed.
        return if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) {
            // The order sets the priority. When both a similar row and an episode rail exist, only
            // requestSimilarFocus is tried, and the rail is never reached from here. The
            // hasSimilar passed in this branch is always true.
            val handled = if (hasSimilar) {
                requestSimilarFocus(
                    hasSimilar = hasSimilar,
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
                )
            } else if (hasEpisodeRail) {
                // This branch runs only when there is no similar row and an episode rail exists.
                // For example, hasSimilar=false and hasEpisodeRail=true come here with
                // hasEpisodeRail passed as true. currentEpisodeIndex and the rail state go only to
                // this helper.
                requestEpisodeRailFocus(
                    hasEpisodeRail = hasEpisodeRail,
                    hasSimilar = hasSimilar,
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
                )
            } else {
                // This is the fallback when neither section exists. It gets only the hero action
                // requesters, the anchor state, the outer list state and the low-end flag, with no
                // section indices.
                requestHeroFocus(
                    secondaryActionLabel = secondaryActionLabel,
                    primaryActionFocus = primaryActionFocus,
                    secondaryActionFocus = secondaryActionFocus,
                    scope = scope,
                    lastHeroAnchorState = lastHeroAnchorState,
                    listState = listState,
                    lowEndUiDevice = lowEndUiDevice,
                )
            }
            // A false result here means the up press was not consumed.
            handled
        } else false
    }
}
