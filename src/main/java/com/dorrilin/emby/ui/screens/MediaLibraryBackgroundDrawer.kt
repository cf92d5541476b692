/*
 * Paints a dark backdrop from three brushes sized to the draw area: an opaque vertical gradient, a
 * faint white halo at top center and a faint blue glow near the upper right.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

private object MediaLibraryBackgroundDrawer : (CacheDrawScope) -> DrawResult {
    override fun invoke(cache: CacheDrawScope): DrawResult {
        val baseGradient = Brush.verticalGradient(
            colors = listOf(Color(0xFF121317), Color(0xFF090A0C)),
            startY = 0f,
            endY = cache.size.height
        )
        // The center is 10% of the height above the top edge, so only the circle's lower part
        // shows; a 1000-wide area gives radius 340.
        val topHalo = Brush.radialGradient(
            colors = listOf(Color.White.copy(alpha = 0.06f), Color.Transparent),
            center = Offset(cache.size.width * 0.5f, -cache.size.height * 0.10f),
            radius = cache.size.width * 0.34f
        )
        val rightGlow = Brush.radialGradient(
            colors = listOf(Color(0xFF7C92FF).copy(alpha = 0.06f), Color.Transparent),
            center = Offset(cache.size.width * 0.82f, cache.size.height * 0.16f),
            radius = cache.size.width * 0.24f
        )
        // The opaque base must be drawn first; the translucent layers only tint it.
        return cache.onDrawBehind {
            drawRect(baseGradient)
            drawRect(topHalo)
            drawRect(rightGlow)
        }
    }
}
