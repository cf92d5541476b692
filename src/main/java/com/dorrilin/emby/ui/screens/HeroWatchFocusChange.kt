/*
 * Boolean focus callback for the play action: stores the flag in watchFocused and, only when focus
 * is gained, reports PLAY with no id.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class HeroWatchFocusChange(private val onHeroFocusTargetChange: (HomeHeroFocusTarget, String?) -> Unit, private val watchFocused: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        watchFocused.value = focused
        if (focused) onHeroFocusTargetChange(HomeHeroFocusTarget.PLAY, null)
    }
}
