/*
 * Adapts the id-based onOpenDetails callback into a function taking a BaseItemDto; it forwards
 * only the episode's id.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeRailOpenDetails(
    private val onOpenDetails: (String) -> Unit
) : (BaseItemDto) -> Unit {
    override fun invoke(episode: BaseItemDto) {
        onOpenDetails(episode.id)
    }
}
