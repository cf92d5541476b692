/*
 * Handles a D-pad up press on a grid cell and hands focus upward only when the cell sits in the
 * grid's first row.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class GridMoveUpKeyHandler(
    private val index: Int,
    private val columns: Int,
    private val onMoveUp: () -> Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The checks short-circuit, so onMoveUp runs only on a key-down of Up in the top row, and
        // its result decides whether the event is consumed; with columns 4, index 2 qualifies,
        // index 5 does not.
        return event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && index < columns && onMoveUp()
    }
}
