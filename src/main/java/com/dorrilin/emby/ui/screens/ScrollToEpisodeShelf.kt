/*
 * Suspends while smoothly scrolling the bottom area to its end, only when the episode shelf is
 * shown and episodes exist.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import com.dorrilin.emby.ui.tv.tvSmoothScrollTo

internal suspend fun scrollToEpisodeShelf(
    model: PlayerControlsOverlayModel,
    episodesAvailable: Boolean,
    bottomScroll: ScrollState,
    lowEndUiDevice: Boolean,
) {
    if (!model.showEpisodeShelf || !episodesAvailable) return
    // A failed scroll is ignored.
    runCatching {
        // maxValue is the furthest scroll offset, so the target is the very end.
        bottomScroll.tvSmoothScrollTo(
            bottomScroll.maxValue,
            lowEndUiDevice,
        )
    }
}
