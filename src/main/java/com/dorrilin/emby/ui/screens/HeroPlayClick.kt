/*
 * Play action click: a playable item starts at its saved position; otherwise, its details open
 * instead.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class HeroPlayClick(
    private val playable: Boolean,
    private val current: BaseItemDto,
    private val onPlay: (String, Long) -> Unit,
    private val onOpenDetails: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (playable) {
            // A missing userData or position gives 0, and a negative stored value is clamped, so
            // -5 becomes 0.
            val positionTicks = (current.userData?.playbackPositionTicks ?: 0L).coerceAtLeast(0L)
            onPlay(current.id, positionTicks)
        } else {
            onOpenDetails(current.id)
        }
    }
}
