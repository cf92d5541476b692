/*
 * Adapts alignRecommendationRail to a callback taking the rail's top and bottom, binding the
 * viewport height, the bottom safe margin in pixels, the page scroll state and a coroutine scope,
 * which it forwards unchanged.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class RailAlignHandler(
    private val coroutineScope: CoroutineScope,
    private val viewportHeightPx: Int,
    private val recommendationBottomSafePx: Int,
    private val pageScrollState: ScrollState,
) : (Float, Int) -> Unit {
    override fun invoke(top: Float, bottom: Int) {
        alignRecommendationRail(
            coroutineScope = coroutineScope,
            viewportHeightPx = viewportHeightPx,
            recommendationBottomSafePx = recommendationBottomSafePx,
            pageScrollState = pageScrollState,
            top = top,
            bottom = bottom,
        )
    }
}
