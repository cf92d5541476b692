/*
 * Turns an index-and-item span function into one taking scope and index, fetching the item from
 * the list; an index outside the list throws.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsIndexedSpan(
    private val span: Function3<LazyGridItemSpanScope, Int, Any, GridItemSpan>,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span.invoke(scope, index, items[index])
    }
}
