/*
 * Turns a key function of index and item into one taking only an index.
 */
package com.dorrilin.emby.ui.screens

class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
