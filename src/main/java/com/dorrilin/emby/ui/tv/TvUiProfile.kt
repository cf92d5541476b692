/*
 * Holds per-device tuning for TV focus effects, motion switches and image crossfades. Its resolve
 * methods turn a caller's requested value into the value actually used, by scaling it with a
 * profile factor or capping it with a profile limit.
 */
package com.dorrilin.emby.ui.tv

import androidx.compose.ui.unit.Dp

data class TvUiProfile(
    val reducedMotion: Boolean,
    val routeOverlayEnabled: Boolean,
    val animatedLoadersEnabled: Boolean,
    val animateFocusDecorations: Boolean,
    val defaultFocusShadowElevation: Dp,
    val focusShadowFactor: Float,
    val focusScaleFactor: Float,
    val focusLiftFactor: Float,
    val heroNavSelectionDelayMs: Long,
    val contentImageCrossfadeMillis: Int,
    val heroImageCrossfadeMillis: Int,
    val chromeImageCrossfadeMillis: Int
) {
    fun resolveFocusedScale(requestedScale: Float, maxFocusedScale: Float): Float {
        val safeMaxScale = maxFocusedScale.coerceAtLeast(1f)
        val requested = requestedScale.coerceIn(1f, safeMaxScale)
        // The scale factor applies only to the part above 1, and the result is clamped again. For
        // example, a request of 1.1 with factor 0.96 gives 1.096. A request of 1.2 with factor
        // 1.04 gives 1.208, which is cut back to a max of 1.2.
        return (1f + (requested - 1f) * focusScaleFactor).coerceIn(1f, safeMaxScale)
    }

    fun resolveFocusedLift(requestedLift: Dp): Dp = requestedLift * focusLiftFactor

    fun resolveFocusShadow(requestedShadow: Dp): Dp = requestedShadow * focusShadowFactor

    fun resolveImageCrossfade(kind: TvImageKind, requestedMillis: Int): Int {
        val requested = requestedMillis.coerceAtLeast(0)
        val ceiling = when (kind) {
            TvImageKind.CONTENT -> contentImageCrossfadeMillis
            TvImageKind.HERO -> heroImageCrossfadeMillis
            TvImageKind.CHROME -> chromeImageCrossfadeMillis
        }.coerceAtLeast(0)
        // The profile value is a ceiling, not a default. A profile value of 0 turns the crossfade
        // off whatever is requested, and negative values count as 0.
        return minOf(requested, ceiling)
    }
}
