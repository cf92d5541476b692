/*
 * Maps an index to the key that key computes from the index and items[index].
 */
package com.dorrilin.emby.ui.screens

internal class ResumeBannerRowItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
