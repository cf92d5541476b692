/*
 * Draws two white rings centered on the canvas and sized from its smaller side, with the outer
 * halo thinner than the inner ring. Both rings are brighter when the active presentation is a
 * play-resume glyph.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class PlaybackStatusGlyphCanvasLambda(private val activePresentation: PlaybackStatusGlyphPresentation?) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val diameter = canvas.size.minDimension
        // Example: a 100 by 80 canvas gives a diameter of 80, radii of 28.8 and 33.6, and strokes
        // of 2.4 and 1.28.
        val primaryRadius = diameter * 0.36f
        val haloRadius = diameter * 0.42f
        val primaryStroke = diameter * 0.03f
        val haloStroke = diameter * 0.016f
        // A null presentation or any other kind falls back to the dimmer alphas.
        val primaryAlpha = if (activePresentation?.kind == PlaybackStatusGlyphKind.PLAY_RESUME) 0.92f else 0.78f
        val haloAlpha = if (activePresentation?.kind == PlaybackStatusGlyphKind.PLAY_RESUME) 0.32f else 0.18f
        // Outer halo ring first, then the inner ring on top.
        canvas.drawCircle(
            color = Color.White.copy(alpha = haloAlpha),
            radius = haloRadius,
            style = Stroke(width = haloStroke),
        )
        canvas.drawCircle(
            color = Color.White.copy(alpha = primaryAlpha),
            radius = primaryRadius,
            style = Stroke(width = primaryStroke),
        )
    }
}
