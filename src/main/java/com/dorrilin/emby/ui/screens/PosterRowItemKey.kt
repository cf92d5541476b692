/*
 * Uses the item id as the lazy-list key and ignores the index. Compose needs unique keys, so
 * duplicate ids would clash.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal object PosterRowItemKey : (Int, BaseItemDto) -> Any{

    override operator fun invoke(
        i: Int,
        item: BaseItemDto
    ): Any {
        return item.id
    }
}
