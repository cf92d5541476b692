/*
 * Click action for a poster row item: it opens details by passing the captured item's id to
 * onOpenDetails.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class PosterRowOpenAction(
    private val onOpenDetails: (String) -> Unit,
    private val item: BaseItemDto
) : () -> Unit{

    override operator fun invoke() = onOpenDetails(item.id)
}
