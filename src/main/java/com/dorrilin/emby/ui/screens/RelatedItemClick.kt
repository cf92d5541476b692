/*
 * Turns an item-click callback into a details-opening call that passes only the clicked item's id.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class RelatedItemClick(
    private val onOpenDetails: (String) -> Unit,
) : Function1<BaseItemDto, Unit> {
    override fun invoke(related: BaseItemDto) {
        onOpenDetails(related.id)
    }
}
