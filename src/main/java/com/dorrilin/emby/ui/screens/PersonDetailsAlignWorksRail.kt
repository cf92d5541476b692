/*
 * Builds a callback that receives a card's top offset and height and forwards them, together with
 * the captured scope, viewport height, bottom safe margin and page scroll state, to
 * alignWorksRail.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal fun PersonDetailsAlignWorksRail(
    coroutineScope: CoroutineScope,
    viewportHeightPx: Int,
    recommendationBottomSafePx: Int,
    pageScrollState: ScrollState,
): (Float, Int) -> Unit = { cardTop, cardHeight ->
    alignWorksRail(
        coroutineScope,
        viewportHeightPx,
        recommendationBottomSafePx,
        pageScrollState,
        cardTop,
        cardHeight,
    )
}
