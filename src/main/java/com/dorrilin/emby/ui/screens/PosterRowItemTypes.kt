package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

class PosterRowItemTypes(
    private val items:List<BaseItemDto>
) : (Int) -> Any?{

    /**
     * Returning null for every index lets any composed slot be reused for any item.
     */
    override operator fun invoke(i:Int):Any? {
        items[i]
        // All items share the default content type.
        return null
    }
}
