/*
 * When a bottom-bar control gains focus, records VERSION as the last bottom anchor through the
 * overlay helpers; losing focus changes nothing.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class BottomAnchorFocusListener(
    private val lastBottomAnchor: MutableState<BottomSeekReturnAnchor>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            PlayerControlsOverlayHelpers.setLastBottomAnchor(
                lastBottomAnchor,
                BottomSeekReturnAnchor.VERSION,
            )
        }
    }
}
