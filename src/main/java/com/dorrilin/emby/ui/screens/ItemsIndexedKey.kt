/*
 * Turns an index-and-item key function into an index-only lookup over the list.
 */
package com.dorrilin.emby.ui.screens

class ItemsIndexedKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
