/*
 * Boolean focus callback for the details action: copies the flag into detailsFocused and, only
 * when focus is gained, reports DETAILS as the hero focus target with no id.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class HeroDetailsFocusChange(private val onHeroFocusTargetChange: (HomeHeroFocusTarget, String?) -> Unit, private val detailsFocused: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        detailsFocused.value = focused
        if (focused) onHeroFocusTargetChange(HomeHeroFocusTarget.DETAILS, null)
    }
}
