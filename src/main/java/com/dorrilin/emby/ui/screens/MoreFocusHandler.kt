/*
 * Records "more" as the last hero anchor whenever the more button or anything inside it gains
 * focus; losing focus leaves the anchor unchanged.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class MoreFocusHandler(
    private val lastHeroAnchor: MutableState<String>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) {
            lastHeroAnchor.value = "more"
        }
    }
}
