/*
 * Gives each lazy-list index a key by applying the key function to that index and its item.
 */
package com.dorrilin.emby.ui.screens

internal class ItemKeyProvider<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
