/*
 * Paints a two-segment check mark whose sizes and points scale with the draw area, so it fits any
 * badge size.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws the check mark of the episode completed badge: a translucent black
 * shadow stroke beneath a white stroke.
 */
internal object EpisodeCompletedBadgeDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Stroke width follows the shorter side, so a 40x40 area gives 9.6 px.
        val stroke = drawScope.size.minDimension * 0.24f
        // The shadow is 55% wider than the white stroke, 14.88 px for a 9.6 px stroke, so a dark
        // rim shows around the white line.
        val shadow = stroke * 1.55f
        // Points are fractions of width and height, so a non-square area stretches the mark; in
        // 40x40 the start is (6.4, 22), the mid point (16.8, 31.6) and the end (33.6, 9.2).
        val start = Offset(drawScope.size.width * 0.16f, drawScope.size.height * 0.55f)
        val mid = Offset(drawScope.size.width * 0.42f, drawScope.size.height * 0.79f)
        val end = Offset(drawScope.size.width * 0.84f, drawScope.size.height * 0.23f)
        // Both shadow segments are drawn before the white ones, since the later white draws must
        // sit on top.
        drawScope.drawLine(
            color = Color.Black.copy(alpha = 0.26f),
            start = start,
            end = mid,
            strokeWidth = shadow,
            cap = StrokeCap.Round,
        )
        drawScope.drawLine(
            color = Color.Black.copy(alpha = 0.26f),
            start = mid,
            end = end,
            strokeWidth = shadow,
            cap = StrokeCap.Round,
        )
        // Round caps meeting at the shared mid point join the two segments without a visible
        // notch.
        drawScope.drawLine(
            color = Color.White,
            start = start,
            end = mid,
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawScope.drawLine(
            color = Color.White,
            start = mid,
            end = end,
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
