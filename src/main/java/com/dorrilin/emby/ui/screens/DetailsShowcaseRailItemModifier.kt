/*
 * Default per-item modifier for the rail, returning a bare Modifier for any item and index.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.Modifier
import com.dorrilin.emby.emby.BaseItemDto

internal class DetailsShowcaseRailItemModifier : (BaseItemDto, Int) -> Modifier {
    override fun invoke(item: BaseItemDto, index: Int): Modifier = Modifier
}
