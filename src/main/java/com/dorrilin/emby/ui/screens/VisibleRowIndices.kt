package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.dorrilin.emby.emby.BaseItemDto

/** Row indices of views whose list items are visible, offset by the leading slots before the first row. */
fun visibleRowIndices(
    resumeItems: List<BaseItemDto>,
    listState: LazyListState,
    visibleViews: List<BaseItemDto>,
): List<Int> {
    // List items before the first row: 3 with a resume row, else 2. Item 4 with resume items maps
    // to row 1.
    val firstSlot = if (resumeItems.isNotEmpty()) 3 else 2
    return listState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
        val rowIdx = info.index - firstSlot
        if (rowIdx in visibleViews.indices) rowIdx else null
    }.distinct()
}
