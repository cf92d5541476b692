/*
 * Resets the carousel selection to the first view when its index falls outside the list.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

import com.dorrilin.emby.emby.BaseItemDto

internal fun resetSelectedViewIndexIfOutOfRange(
    carouselViews: List<BaseItemDto>,
    selectedViewIndex: MutableState<Int>,
) {
    // With no views the index stays as it is, since 0 would be out of range too.
    if (carouselViews.isEmpty()) return
    if (selectedViewIndex.value !in carouselViews.indices) {
        selectedViewIndex.value = 0
    }
}
