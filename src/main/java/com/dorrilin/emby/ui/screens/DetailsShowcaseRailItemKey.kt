/*
 * Keys each rail entry by the item's id alone, ignoring its index.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class DetailsShowcaseRailItemKey : (Int, BaseItemDto) -> Any {
    override fun invoke(index: Int, item: BaseItemDto): Any = item.id
}
