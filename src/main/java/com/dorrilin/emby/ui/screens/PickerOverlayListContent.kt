/*
 * Fills a lazy list with one row per picker option. It builds a single PickerOverlayItemContent
 * holding the focus requester and active-index state, then registers options.size rows, and each
 * row delegates to that shared renderer.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class PickerOverlayListContent(
    private val options: List<PickerOption>,
    private val firstOptionFocusRequester: FocusRequester,
    private val activeOptionIndex: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val options = options
        val firstOptionFocusRequester = firstOptionFocusRequester
        val activeOptionIndex = activeOptionIndex
        val itemContent = PickerOverlayItemContent(options, firstOptionFocusRequester, activeOptionIndex)
        with(lazyColumn) {
            items(
                count = options.size,
                key = null,
                contentType = PickerOverlayContentTypeLambda(options),
                itemContent = { index -> itemContent(this, index) },
            )
        }
    }
}
