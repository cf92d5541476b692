/*
 * Copies focus into primaryFocused, true while the observed node or one of its children holds
 * focus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class HeroHeaderFocusHandler(
    private val primaryFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        primaryFocused.value = it.hasFocus
    }
}
