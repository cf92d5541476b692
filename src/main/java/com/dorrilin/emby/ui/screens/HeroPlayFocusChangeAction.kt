/*
 * Mirrors the play button's focus into playFocused. Gaining focus also clears favoriteFocused and
 * reports PLAY as the hero target, while losing focus only clears its own flag.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class HeroPlayFocusChangeAction(
    private val onHeroFocusTargetChange: (HomeHeroFocusTarget) -> Unit,
    private val playFocused: MutableState<Boolean>,
    private val favoriteFocused: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        playFocused.value = focused
        if (focused) {
            favoriteFocused.value = false
            onHeroFocusTargetChange(HomeHeroFocusTarget.PLAY)
        }
    }
}
