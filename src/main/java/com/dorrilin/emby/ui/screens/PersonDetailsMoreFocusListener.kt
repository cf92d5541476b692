/*
 * Writes "more" into the shared hero-anchor state whenever this node or any of its children gains
 * focus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PersonDetailsMoreFocusListener(
    private val lastHeroAnchor: MutableState<String>,
) : (FocusState) -> Unit {
        override fun invoke(focusState: FocusState) {
            if (focusState.hasFocus) lastHeroAnchor.value = "more"
        }
}
