/*
 * Focus-change callback for a resume banner card: gaining focus reports the item id, and the first
 * card (index 0) also reports each focus gain and loss.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class ResumeBannerFocusChanged(
    private val onItemFocused: ((String) -> Unit)?,
    private val item: BaseItemDto,
    private val index: Int,
    private val onFirstItemFocusChanged: ((Boolean) -> Unit)?,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            onItemFocused?.invoke(item.id)
        }
        if (index == 0) {
            onFirstItemFocusChanged?.invoke(focused)
        }
    }
}
