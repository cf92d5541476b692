/*
 * Handles key events for a resume banner card by acting only on key-down. Up and Down defer to
 * optional row callbacks. Left and Right move focus to the neighbouring index through
 * moveRowFocus. Key-up events and other keys return false, so they are passed on.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dorrilin.emby.emby.BaseItemDto

private class ResumeBannerKeyHandler(
    private val onMoveUpFromRow: (() -> Boolean)?,
    private val onMoveDownFromRow: (() -> Boolean)?,
    private val index: Int,
    private val moveRowFocus: (Int) -> Unit,
    private val items: List<BaseItemDto>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        return when (event.key) {
            Key.DirectionUp -> (onMoveUpFromRow ?: { false }).invoke()
            // With no down callback, Down is still consumed (true), while a missing up callback
            // lets Up pass on (false).
            Key.DirectionDown -> (onMoveDownFromRow ?: { true }).invoke()
            Key.DirectionLeft -> {
                // At either end of the rail the press returns true without moving focus; for
                // example, Left at index 0 or Right at the last index.
                if (index == 0) {
                    true
                } else {
                    moveRowFocus(index - 1)
                    true
                }
            }
            Key.DirectionRight -> {
                if (index == items.lastIndex) {
                    true
                } else {
                    moveRowFocus(index + 1)
                    true
                }
            }
            else -> false
        }
    }
}
