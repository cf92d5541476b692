/*
 * Draws one episode row of a lazy list by index, using EpisodeRowCard for the episode at that
 * position and passing the episode's id to onOpenDetails when it is opened. Only the row at index
 * 0 gets extra behaviour: it is bound to firstEpisodeFocus so callers can target it, and an up-key
 * handler on it calls focusSummaryPanel instead of letting focus move normally. The scope
 * parameter is accepted but not read.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto

import okhttp3.HttpUrl

/**
 * invoke indexes items directly, so an index outside the list throws IndexOutOfBoundsException.
 */
class SeasonDetailsItemContent(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val outerPadH: Dp,
    private val firstEpisodeFocus: FocusRequester,
    private val focusSummaryPanel: () -> Unit,
    private val onOpenDetails: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val episode: BaseItemDto =
            items[index]
        EpisodeRowCard(
            baseUrl = baseUrl,
            episode = episode,
            imageLoader = imageLoader,
            onOpenDetails = { onOpenDetails(episode.id) },
            modifier = Modifier.padding(horizontal = outerPadH).then(
                if (index == 0) {
                    // Pressing up on the first episode hands focus back to the summary panel.
                    Modifier.focusRequester(firstEpisodeFocus)
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                focusSummaryPanel()
                                // Returning true consumes the key-down event, so the default focus
                                // search does not also move focus upward.
                                true
                            } else {
                                false
                            }
                        }
                } else {
                    // Every row after the first gets an empty modifier here, so it keeps the
                    // default focus and key handling.
                    Modifier
                }
            )
        )
    }
}
