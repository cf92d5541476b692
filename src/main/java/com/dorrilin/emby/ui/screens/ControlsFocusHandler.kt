/*
 * Forwards each focus change to onControlsFocusChanged as a Boolean.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState
import kotlin.jvm.internal.Lambda

internal class ControlsFocusHandler(
    private val onControlsFocusChanged: (Boolean) -> Unit,
) : Lambda<Unit>(1), (androidx.compose.ui.focus.FocusState) -> kotlin.Unit {
    override fun invoke(focusState: FocusState) {
        // hasFocus is also true when a child holds focus, unlike isFocused.
        onControlsFocusChanged(focusState.hasFocus)
    }
}
