/*
 * Focus callback for a poster row item: while the focus state reports focus, it passes the item's
 * id to onItemFocused, if one is set.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState
import com.dorrilin.emby.emby.BaseItemDto

internal class PosterRowFocusAction(
    private val onItemFocused: ((String) -> Unit)?,
    private val item: BaseItemDto
) : (FocusState) -> Unit{

    override operator fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) onItemFocused?.invoke(item.id)
    }
}
