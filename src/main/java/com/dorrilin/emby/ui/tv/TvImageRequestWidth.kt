package com.dorrilin.emby.ui.tv

import androidx.compose.ui.unit.Dp
import kotlin.math.ceil

/**
 * Pixel width to request from the server for an image drawn [componentWidth] wide.
 *
 * A card image ([containerWidth] false) grows by up to 1.055x when focused, so it gets that much
 * headroom; a container width is already the largest size drawn. The width is rounded up to a
 * 40px step, so neighbouring layouts share cached images, and capped per kind (lower on low-end
 * devices, higher on an XLARGE viewport). Example: 184dp at density 2 for content gives
 * 368 * 1.055 = 388.2, rounded up to 400.
 */
fun resolveImageRequestWidth(
    tv: TvMetrics,
    componentWidth: Dp,
    density: Float,
    kind: TvImageKind,
    lowEndUiDevice: Boolean,
    containerWidth: Boolean = false,
): Int {
    val headroom = if (containerWidth) 1f else 1.055f
    val widthPx = componentWidth.value.coerceAtLeast(0f) * density.coerceAtLeast(0.1f) * headroom
    val baseCap = when (kind) {
        TvImageKind.CONTENT -> if (lowEndUiDevice) 480 else 720
        TvImageKind.HERO -> if (lowEndUiDevice) 1280 else 1920
        TvImageKind.CHROME -> if (lowEndUiDevice) 360 else 540
    }
    val cap = if (tv.viewportClass == TvViewportClass.XLARGE && !lowEndUiDevice) baseCap * 3 / 2 else baseCap
    val step = 40
    return (ceil(widthPx / step).toInt() * step).coerceIn(step, cap)
}
