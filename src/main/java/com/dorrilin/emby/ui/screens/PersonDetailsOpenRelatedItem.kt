/*
 * Turns an id-based open callback into one that takes a whole item and passes its id.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal fun PersonDetailsOpenRelatedItem(
    onOpenDetails: (String) -> Unit,
): (BaseItemDto) -> Unit = { item ->
    onOpenDetails(item.id)
}
