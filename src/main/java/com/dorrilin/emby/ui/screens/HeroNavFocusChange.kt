/*
 * Forwards every focus change of the nav row as a plain Boolean, true while the row or any child
 * holds focus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState

private class HeroNavFocusChange(private val onNavFocusChanged: (Boolean) -> Unit) :
    (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        onNavFocusChanged(state.hasFocus)
    }
}
