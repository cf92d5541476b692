/*
 * Routes Right-arrow key-down events from the search input pane to onMoveRight, only when
 * canMoveRight is set; any other event returns false so it keeps propagating.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SearchInputPaneMoveRightHandler(
    private val canMoveRight: Boolean,
    private val onMoveRight: () -> Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.DirectionRight) return false
        if (!canMoveRight) return false
        return onMoveRight()
    }
}
