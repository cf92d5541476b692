/*
 * Turns a click on the hero area into one navigation callback. A video item that is not a folder
 * starts playback at its saved position, clamped to at least zero. Any other item opens its
 * details. With no active item, the active view opens instead, and if both are null the click does
 * nothing.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import kotlin.ranges.coerceAtLeast

internal class HeroActiveItemClickAction(
    private val activeItem: BaseItemDto?,
    private val onPlay: (itemId: String, startPositionTicks: Long) -> Unit,
    private val onOpenDetails: (itemId: String) -> Unit,
    private val activeView: BaseItemDto?,
    private val onOpenView: (itemKey: String, title: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        activeItem?.let { item ->
            val startPositionTicks = item.userData?.playbackPositionTicks ?: 0L
            // The media type is compared ignoring case, and a null isFolder counts as not a
            // folder.
            val isPlayableVideo = item.mediaType.equals("Video", ignoreCase = true) && item.isFolder != true
            if (isPlayableVideo) {
                onPlay(
                    item.id,
                    startPositionTicks.coerceAtLeast(0L)
                )
            } else {
                onOpenDetails(item.id)
            }
        } ?: activeView?.let { view ->
            onOpenView(view.id, view.name.orEmpty())
        }
    }
}
