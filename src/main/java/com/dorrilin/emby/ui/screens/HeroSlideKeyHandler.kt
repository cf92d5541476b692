/*
 * Steps the hero slide from D-pad keys, gated by which action button's focus flag is set; Left
 * steps back, Right steps forward.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class HeroSlideKeyHandler(
    private val onStepSlide: (Int) -> Boolean,
    private val playFocusedState: MutableState<Boolean>,
    private val favoriteFocusedState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent)

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only key-down counts, so one press steps once; key-up returns false, leaving the event
        // unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // The && short-circuits: with play unfocused onStepSlide is skipped and false lets
            // normal handling run; with play focused, Left calls onStepSlide(-1) and returns its
            // result.
            Key.DirectionLeft -> playFocusedState.value && onStepSlide(-1)
            Key.DirectionRight -> favoriteFocusedState.value && onStepSlide(1)
            else -> false
        }
    }
}
