/*
 * Adapts an episode callback into a details request by passing on only the episode's id.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class EpisodeDetailsOpener6(
    private val onOpenDetails: (String) -> Unit
) : (BaseItemDto) -> Unit {
    override fun invoke(episode: BaseItemDto) = onOpenDetails(episode.id)
}
