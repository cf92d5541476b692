/*
 * Handles D-pad KeyDown events for one poster in a row. Up and Down go to optional callbacks. Left
 * and Right move focus to the neighbouring index through moveRowFocus. Other event types and other
 * keys return false, so they are not consumed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dorrilin.emby.emby.BaseItemDto

internal class PosterRowKeyAction(
    private val onMoveUpFromRow: (() -> Boolean)?,
    private val onMoveDownFromRow: (() -> Boolean)?,
    private val idx: Int,
    private val moveRowFocus: (Int) -> Unit,
    private val items: List<BaseItemDto>
) : (KeyEvent) -> Boolean{

    override operator fun invoke(event: KeyEvent): Boolean  {
        return handleKey(event)
    }

    private fun handleKey(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionUp -> onMoveUpFromRow?.invoke() ?: false
            Key.DirectionDown -> {
                // With no callback set, Down is still consumed, while Up returns false and lets
                // the event go on.
                onMoveDownFromRow?.invoke() ?: true
            }

            Key.DirectionLeft -> {
                // At either end nothing moves but the event is still consumed, so focus cannot
                // leave the row sideways: idx 0 with Left just returns true.
                if (idx != 0) moveRowFocus(idx - 1)
                true
            }

            Key.DirectionRight -> {
                if (idx != items.lastIndex) moveRowFocus(idx + 1)
                true
            }

            else -> false
        }
    }

}
