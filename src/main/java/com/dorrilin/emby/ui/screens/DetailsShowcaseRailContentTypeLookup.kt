/*
 * Gives every rail index a null content type, though the list lookup still throws for out-of-range
 * indexes.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class DetailsShowcaseRailContentTypeLookup(
    private val items: List<BaseItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
