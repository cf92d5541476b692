/*
 * Gives every index a null content type; items[index] still throws when the index is out of range.
 */
package com.dorrilin.emby.ui.screens

private class ResumeBannerRowItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
