/*
 * Renders one picker row as a full-width FocusCard that runs the option's click action and shows
 * its label. Only the card at index 0 also attaches the shared first-option focus requester. Each
 * card reports focus changes through a PickerOptionFocusHandler built from its index and the
 * shared activeOptionIndex state, and that handler is remembered per index and state so
 * recompositions reuse it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.onFocusChanged

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dorrilin.emby.ui.components.FocusCard

internal class PickerOverlayItemContent(
    private val items: List<PickerOption>,
    private val firstOptionFocusRequester: FocusRequester,
    private val activeOptionIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list's count, which is the size of this same list, so it
        // stays in range.
        val option = items[index]
        FocusCard(
            onClick = option.onClick,
            // Only the first option receives the initial focus.
            modifier = Modifier.then(if (index == 0) Modifier.focusRequester(firstOptionFocusRequester) else Modifier).fillMaxWidth()
                .onFocusChanged(remember(index, activeOptionIndex) { PickerOptionFocusHandler(index, activeOptionIndex) }),
        ) { PickerOptionLabel(option) }
    }
}
