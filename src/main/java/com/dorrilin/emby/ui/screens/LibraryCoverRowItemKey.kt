/*
 * Turns a key function of index and item into a key lookup by index alone.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class LibraryCoverRowItemKey(
    private val key: (Int, BaseItemDto) -> Any,
    private val items: List<BaseItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
