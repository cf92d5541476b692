package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

// Every episode row shares the default (null) content type.
class SeasonDetailsItemType(
    private val items: List<BaseItemDto>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reading the item still makes an out-of-range index throw.
        items[index]
        return null
    }
}
