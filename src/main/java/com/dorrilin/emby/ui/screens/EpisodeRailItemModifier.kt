/*
 * Builds the Modifier applied to each episode card in the rail, as a function of the episode and
 * its position. Only the card whose index equals currentEpisodeIndex gets episodeEntryFocus, so
 * requesting that focus lands on the current episode. Every card gets the same up-key handler,
 * which passes the hero's focus requesters, anchor state and list state to requestHeroFocus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope

/**
 * Implements (BaseItemDto, Int) -> Modifier, so an instance can be passed wherever the rail
 * expects a per-item modifier lambda.
 */
internal class EpisodeRailItemModifier(
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
    private val secondaryActionLabel: String,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val lastHeroAnchor: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean
) : (BaseItemDto, Int) -> Modifier {
    override fun invoke(
        item: BaseItemDto,
        index: Int
    ): Modifier {
        // If currentEpisodeIndex matches none of the rail's indices, for example -1, no card
        // carries episodeEntryFocus.
        return Modifier.then(
            if (index == currentEpisodeIndex) {
                Modifier.focusRequester(episodeEntryFocus)
            } else {
                Modifier
            }
        ).onPreviewKeyEvent { event ->
            // D-pad up from the episode rail moves focus back to the hero actions
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                // requestHeroFocus's Boolean result becomes the consumed flag. When it is true,
                // the key event stops here and never reaches the card's own handling.
                requestHeroFocus(
                    secondaryActionLabel,
                    primaryActionFocus,
                    secondaryActionFocus,
                    scope,
                    lastHeroAnchor,
                    listState,
                    lowEndUiDevice
                )
            } else {
                // Every other key, including the key-up of DirectionUp, is left unconsumed for
                // normal handling.
                false
            }
        }
    }
}
