/*
 * Restarts playback from position zero for the item, passing the selected version's source id, or
 * null when no version is chosen.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class RestartPlayAction(
    private val onPlay: (String, String?, Long) -> Unit,
    private val item: BaseItemDto,
    private val selectedVersion: MovieVersionModel?,
) : () -> Unit {
    override fun invoke() {
        onPlay(item.id, selectedVersion?.source?.id, 0L)
    }
}
