/*
 * Handles D-pad keys on a row's loading placeholder. Left and Right move focus between
 * placeholders and stop at either end, while Up and Down go to optional callbacks.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class RowLoadingKeyHandler(
    private val onMoveUpFromRow: (() -> Boolean)?,
    private val onMoveDownFromRow: (() -> Boolean)?,
    private val idx: Int,
    private val moveRowFocus: (Int) -> Unit,
    private val placeholderCount: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Without an Up callback the event is not consumed (false); without a Down callback it
            // is consumed (true), so Down keeps focus on the row.
            Key.DirectionUp -> onMoveUpFromRow?.invoke() ?: false
            Key.DirectionDown -> onMoveDownFromRow?.invoke() ?: true
            Key.DirectionLeft -> {
                if (idx != 0) moveRowFocus(idx - 1)
                true
            }
            Key.DirectionRight -> {
                // Right stops at the last placeholder, e.g. with 4 placeholders index 3 consumes
                // the key without moving.
                if (idx != placeholderCount - 1) moveRowFocus(idx + 1)
                true
            }
            else -> false
        }
    }
}
