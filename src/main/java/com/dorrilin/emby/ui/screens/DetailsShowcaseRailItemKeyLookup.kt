/*
 * Adapts an (index, item) key function to the index-only form a lazy list expects, by looking up
 * the item first.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class DetailsShowcaseRailItemKeyLookup(
    private val key: (Int, BaseItemDto) -> Any,
    private val items: List<BaseItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
