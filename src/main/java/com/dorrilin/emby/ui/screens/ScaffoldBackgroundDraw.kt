package com.dorrilin.emby.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Full-bleed library background: vertical gradient, then top and side glows drawn over it. */
private class ScaffoldBackgroundDraw(
    private val vertical: Brush,
    private val topGlow: Brush,
    private val sideGlow: Brush,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // Draw order matters: the opaque gradient goes first so the glows paint over it.
            drawRect(brush = vertical)
            drawRect(brush = topGlow)
            drawRect(brush = sideGlow)
        }
    }
}
