/*
 * Click action for a resume banner card that passes the item's id to onOpenDetails.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class ResumeBannerOpenDetails(
    private val onOpenDetails: (String) -> Unit,
    private val item: BaseItemDto,
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item.id)
    }
}
