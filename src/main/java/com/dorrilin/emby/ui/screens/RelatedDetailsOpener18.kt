/*
 * Opens details for a related item by passing its id to the callback.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class RelatedDetailsOpener18(
    private val onOpenDetails: (String) -> Unit
) : (BaseItemDto) -> Unit {
    override fun invoke(related: BaseItemDto) = onOpenDetails(related.id)
}
