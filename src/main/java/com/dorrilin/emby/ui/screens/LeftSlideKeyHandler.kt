/*
 * Handles only a Left key-down by stepping the slide back one, returning onStepSlide's result;
 * every other event returns false.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class LeftSlideKeyHandler(
    private val onStepSlide: (Int) -> Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent)

    fun handleKeyEvent(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && onStepSlide(-1)
}
