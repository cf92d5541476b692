/*
 * Records PREV in lastTopAnchor when that button gains focus. When focus is lost, the last value
 * is kept for the up-focus choice.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class TopPrevFocusListener(
    private val lastTopAnchor: MutableState<TopSeekReturnAnchor>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) lastTopAnchor.value = TopSeekReturnAnchor.PREV
    }
}
