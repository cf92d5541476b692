/*
 * Wraps two callbacks held in Compose State, and exposes an image loader and a low-end device
 * flag.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State
import coil.ImageLoader

class EpisodeShelfActions(
    val imageLoader: ImageLoader,
    val lowEndUiDevice: Boolean,
    private val onDismissState: State<() -> Unit>,
    private val onSelectEpisodeState: State<(String) -> Unit>
) {
    /**
     * Reads the State at call time, so the newest lambda runs even when this holder is kept.
     */
    fun dismiss() = onDismissState.value()
    fun selectEpisode(id: String) = onSelectEpisodeState.value(id)
}
