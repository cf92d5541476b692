/*
 * Handles key presses on one cover in a horizontal library row: up and down defer to optional
 * row-exit callbacks, and left and right move focus to the neighbouring cover. The return value
 * reports whether the event was consumed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.dorrilin.emby.emby.BaseItemDto

import kotlin.jvm.internal.Lambda

internal class LibraryCoverKeyHandler(
    private val onMoveUpFromRow: Function0<Boolean>?,
    private val onMoveDownFromRow: Function0<Boolean>?,
    private val idx: Int,
    private val moveRowFocus: Function1<Int, Unit>,
    private val views: List<BaseItemDto>,
) : Lambda<Boolean>(1), Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so each press acts once and key-up events pass through unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.DirectionUp -> onMoveUpFromRow?.invoke() ?: false
            event.key == Key.DirectionDown -> onMoveDownFromRow?.invoke() ?: false
            // At the first or last cover the arrow is still consumed, so focus stays in the row
            // instead of leaving it.
            event.key == Key.DirectionLeft -> {
                if (idx != 0) {
                    moveRowFocus(idx - 1)
                }
                true
            }

            event.key == Key.DirectionRight -> {
                if (idx != views.lastIndex) {
                    moveRowFocus(idx + 1)
                }
                true
            }

            else -> false
        }
    }
}
