/*
 * Adapts a focus event into a call that reports the focused episode's id to the handler.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeFocusAction(
    private val onEpisodeFocused: (String) -> Unit,
    private val episode: BaseItemDto
) : () -> Unit {
    override fun invoke() {
        onEpisodeFocused(episode.id)
    }
}
