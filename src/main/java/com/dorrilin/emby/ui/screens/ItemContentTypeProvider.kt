/*
 * Returns a null content type for every index, so all items share one type.
 */
package com.dorrilin.emby.ui.screens

internal class ItemContentTypeProvider<T : Any>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
