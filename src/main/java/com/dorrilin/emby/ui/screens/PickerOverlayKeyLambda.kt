package com.dorrilin.emby.ui.screens

// Maps an item index to the key produced from its index and option.
internal class PickerOverlayKeyLambda(private val key: (Int, PickerOption) -> Any, private val items: List<PickerOption>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // p1 must be a valid index into items, or the lookup throws.
        return this.key(p1, items[p1])
    }
}
