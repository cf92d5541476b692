/*
 * Records "restart" as the last hero anchor whenever the restart button or anything inside it
 * gains focus; losing focus leaves the anchor unchanged.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class RestartFocusHandler(
    private val lastHeroAnchor: MutableState<String>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) {
            lastHeroAnchor.value = "restart"
        }
    }
}
