/*
 * Opens the details screen for a clicked related item by passing its id straight to onOpenDetails.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class RelatedClickHandler(
    private val onOpenDetails: (String) -> Unit,
) : (BaseItemDto) -> Unit {
    override fun invoke(related: BaseItemDto) {
        onOpenDetails(related.id)
    }
}
