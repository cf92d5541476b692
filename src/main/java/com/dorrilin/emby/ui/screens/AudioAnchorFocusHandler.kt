/*
 * Stores AUDIO in the shared last-bottom-anchor state each time the attached element gains focus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import kotlin.jvm.internal.Lambda

internal class AudioAnchorFocusHandler(
    private val lastBottomAnchor: MutableState<BottomSeekReturnAnchor>,
) : Lambda<Unit>(1), (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Focus loss writes nothing, so the last focused anchor is kept.
        if (focusState.isFocused) {
            lastBottomAnchor.value = BottomSeekReturnAnchor.AUDIO
        }
    }
}
