/*
 * Binds the coroutine scope, viewport height, bottom safe margin and page scroll state once, so a
 * recommendation rail only has to supply its offset and a cooldown in milliseconds when it calls
 * alignRecommendationRail.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class RecommendationRailAlign19(
    private val coroutineScope: CoroutineScope,
    private val viewportHeightPx: Int,
    private val recommendationBottomSafePx: Int,
    private val pageScrollState: ScrollState
) : (Float, Int) -> Unit {
    override fun invoke(offset: Float, cooldownMs: Int) {
        alignRecommendationRail(
            coroutineScope,
            viewportHeightPx,
            recommendationBottomSafePx,
            pageScrollState,
            offset,
            cooldownMs
        )
    }
}
