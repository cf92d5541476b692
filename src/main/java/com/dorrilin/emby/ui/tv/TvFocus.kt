/*
 * Scales a 10 dp focus inset by the metrics scale and clamps it to 8..14 dp, so a scale of 1.5
 * gives 14 dp.
 */
package com.dorrilin.emby.ui.tv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

val TvMetrics.focusSafeInset: Dp
    get() = (10.dp * scale).coerceIn(8.dp, 14.dp)
