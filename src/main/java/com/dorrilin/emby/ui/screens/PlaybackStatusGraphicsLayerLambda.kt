/*
 * Applies the pulse alpha and scale to a graphics layer while pauseSteadyState is set, and
 * otherwise keeps full opacity and unit scale.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PlaybackStatusGraphicsLayerLambda(
    private val pauseSteadyState: Boolean,
    private val pulseAlpha: State<Float>,
    private val pulseScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (pauseSteadyState) pulseAlpha.value else 1f
        // Both axes read the same pulse value, so the content scales evenly without distortion.
        graphicsLayer.scaleX = if (pauseSteadyState) pulseScale.value else 1f
        graphicsLayer.scaleY = if (pauseSteadyState) pulseScale.value else 1f
    }
}
