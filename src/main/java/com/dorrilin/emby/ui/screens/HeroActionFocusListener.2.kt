/*
 * Reports the action row's focus state to a callback and, once focus leaves the row, clears both
 * button focus flags.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class HeroActionRowFocusListener(
    private val onHeroActionFocusChanged: (Boolean) -> Unit,
    private val playFocusedState: MutableState<Boolean>,
    private val favoriteFocusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        onHeroActionFocusChanged(focusState.hasFocus)
        // hasFocus stays true while any child holds focus, so flags reset only when the whole row
        // loses focus.
        if (!focusState.hasFocus) {
            playFocusedState.value = false
            favoriteFocusedState.value = false
        }
    }
}
