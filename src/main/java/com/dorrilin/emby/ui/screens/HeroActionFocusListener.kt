/*
 * Forwards focus changes of a hero action button to HomeScreenActions.updateHeroActionFocus, along
 * with the shared heroActionHasFocus state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class HeroActionFocusListener(
    private val heroActionHasFocus: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) =
        HomeScreenActions.updateHeroActionFocus(heroActionHasFocus, hasFocus)
}
