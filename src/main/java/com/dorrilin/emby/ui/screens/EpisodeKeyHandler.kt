package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Up on the first episode hands focus back up through the callback.
 */
internal class EpisodeKeyHandler(
    private val index: Int,
    private val onMoveUpFromEpisodes: () -> Boolean
) : (KeyEvent) -> Boolean {
    /**
     * Evaluation short-circuits, so the callback runs only on a KeyDown Up at index 0.
     */
    override fun invoke(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp &&
            index == 0 &&
            onMoveUpFromEpisodes()
}
