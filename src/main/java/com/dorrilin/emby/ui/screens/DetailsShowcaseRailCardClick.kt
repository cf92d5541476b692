/*
 * Binds one rail item to the shared click callback, giving a no-argument click handler that
 * forwards that item.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class DetailsShowcaseRailCardClick(
    private val onItemClick: (BaseItemDto) -> Unit,
    private val railItem: BaseItemDto,
) : () -> Unit {
    override fun invoke() {
        onItemClick(railItem)
    }
}
