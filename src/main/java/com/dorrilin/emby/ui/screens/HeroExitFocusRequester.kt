/*
 * Handles a leftward exit from the hero. If stepping back one slide succeeds, the exit is
 * cancelled and focus stays put; otherwise default focus search applies.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

internal class HeroExitFocusRequester(
    private val onStepSlide: (Int) -> Boolean
) : (FocusDirection) -> FocusRequester {
    /**
     * The slide step is only attempted for Left, because && short-circuits.
     */
    override fun invoke(direction: FocusDirection): FocusRequester = if (direction == FocusDirection.Left && onStepSlide(-1)) {
        FocusRequester.Cancel
    } else {
        FocusRequester.Default
    }
}
