/*
 * Forwards hasFocus, true while the chrome or any descendant is focused, to a callback on each
 * focus change.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState

internal class HeroChromeFocusListener(
    private val onHeroChromeFocusChanged: (Boolean) -> Unit,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        onHeroChromeFocusChanged(focusState.hasFocus)
    }
}
