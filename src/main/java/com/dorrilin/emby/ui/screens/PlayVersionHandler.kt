/*
 * Starts playback of the item using the chosen version's media source, resuming at resumeTicks or
 * at 0 when no resume position is known.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class PlayVersionHandler(
    private val onPlay: (String, String, Long) -> Unit,
    private val item: BaseItemDto,
    private val resumeTicks: Long?,
) : (MovieVersionModel) -> Unit {
    override fun invoke(version: MovieVersionModel) {
        // A missing source id is passed on as an empty string.
        onPlay(item.id, version.source.id.orEmpty(), resumeTicks ?: 0L)
    }
}
