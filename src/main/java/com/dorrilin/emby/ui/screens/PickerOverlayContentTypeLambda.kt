/*
 * Gives every picker row index a null content type, so all rows share one type.
 */
package com.dorrilin.emby.ui.screens

internal class PickerOverlayContentTypeLambda(private val items: List<PickerOption>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
