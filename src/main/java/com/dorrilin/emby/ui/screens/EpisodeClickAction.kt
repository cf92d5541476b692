/*
 * Wraps an episode click so the card's no-argument callback passes that episode to the handler.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeClickAction(
    private val onEpisodeClick: (BaseItemDto) -> Unit,
    private val episode: BaseItemDto
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(episode)
    }
}
