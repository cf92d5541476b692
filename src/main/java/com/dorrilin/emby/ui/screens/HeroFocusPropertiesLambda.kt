/*
 * Sets the hero's focus neighbours. Up goes to the home requester and right goes to details.
 * Direct left moves are blocked, while leaving the group is passed to HeroExitFocusRequester,
 * which may turn a leftward exit into a slide step.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

@OptIn(ExperimentalComposeUiApi::class)
internal class HeroFocusPropertiesLambda(
    private val homeFocusRequester: FocusRequester,
    private val detailsFocusRequester: FocusRequester,
    private val onStepSlide: (Int) -> Boolean
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.up = homeFocusRequester
        focusProperties.left = FocusRequester.Cancel
        focusProperties.right = detailsFocusRequester
        focusProperties.exit = HeroExitFocusRequester(onStepSlide)
    }
}
