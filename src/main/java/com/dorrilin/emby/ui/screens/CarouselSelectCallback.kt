/*
 * Wraps selectView as an (index, isUserInteraction) callback, binding the carousel view list,
 * selected-index state and last-user-select timestamp so callers supply only two arguments.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class CarouselSelectCallback(
    private val carouselViews: List<BaseItemDto>,
    private val selectedViewIndex: androidx.compose.runtime.MutableState<Int>,
    private val lastUserSelectAt: androidx.compose.runtime.MutableState<Long>
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, isUserInteraction: Boolean) {
        selectView(carouselViews, selectedViewIndex, lastUserSelectAt, index, isUserInteraction)
    }
}
