/*
 * Focus callback for the details action driven by a FocusState: hasFocus goes into detailsFocused,
 * and only a gain of focus reports DETAILS with a null id.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class HeroDetailsFocusStateChange(private val onHeroFocusTargetChange: (HomeHeroFocusTarget, String?) -> Unit, private val detailsFocused: MutableState<Boolean>) :
    (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // hasFocus is true while this node or any child holds focus, so the flag stays set while
        // focus is anywhere inside.
        detailsFocused.value = state.hasFocus
        if (state.hasFocus) {
            onHeroFocusTargetChange(HomeHeroFocusTarget.DETAILS, null)
        }
    }
}
