/*
 * Carries scaled TV layout sizes and a viewport class to composables through LocalTvMetrics.
 */
package com.dorrilin.emby.ui.tv

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp

data class TvMetrics(
    val scale: Float,
    val safePadH: Dp,
    val safePadV: Dp,
    /** Outer screen padding. */
    val screenPad: Dp,
    val rowGap: Dp,
    val itemGap: Dp,
    val bottomListPad: Dp,
    val posterW: Dp,
    val posterWLandscape: Dp,
    val navCardW: Dp,
    val navCardH: Dp,
    val gridMinCell: Dp,
    val viewportClass: TvViewportClass,
)

/**
 * Reading this with no provider above it throws IllegalStateException from error().
 */
val LocalTvMetrics = staticCompositionLocalOf<TvMetrics> {
    error("LocalTvMetrics not provided")
}
