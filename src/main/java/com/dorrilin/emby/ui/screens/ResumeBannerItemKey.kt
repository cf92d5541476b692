package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

/**
 * Stable list key for the resume banner rail: the item id.
 */
internal object ResumeBannerItemKey : (Int, BaseItemDto) -> Any {
    /**
     * Keys by id, not index, so focus and item state follow an item when the rail reorders.
     * Compose requires each key to be unique within the rail.
     */
    override fun invoke(
        index: Int,
        item: BaseItemDto,
    ): Any = item.id
}
