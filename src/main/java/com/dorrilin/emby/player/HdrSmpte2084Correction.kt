/*
 * Builds one colour-filter Paint from the HDR config and sets it as the hardware layer paint of
 * every TextureView under a view tree, or removes it. The paint is created lazily once, so its
 * config values are fixed at first use and all TextureViews share that instance. Floats are also
 * formatted as option strings here.
 */
package com.dorrilin.emby.player

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.util.Locale

private val hdrSmpte2084And2086CorrectionPaint by lazy {
    buildHdrSmpte2084And2086CorrectionPaint()
}

/**
 * Locale.US keeps the dot separator, e.g. 0.96f becomes "0.96" even on locales that use a comma.
 */
fun Float.asVlcOptionValue(): String = String.format(Locale.US, "%.2f", this)

internal fun buildHdrSmpte2084And2086CorrectionPaint(): Paint {
    val colorMatrix = ColorMatrix()
    colorMatrix.setSaturation(HdrSmpte2084And2086Config.textureSaturation())

    val pqMatrix = ColorMatrix(HdrSmpte2084And2086Config.texturePqMatrix20())
    val masteringEnvelopeMatrix =
        ColorMatrix(HdrSmpte2084And2086Config.textureMasteringMatrix20())

    // Combine saturation, PQ and mastering matrices into a single filter.
    colorMatrix.postConcat(pqMatrix)
    // postConcat applies each added matrix after the existing ones: saturation first, then PQ,
    // then mastering; the offsets make this order matter.
    colorMatrix.postConcat(masteringEnvelopeMatrix)

    return Paint(Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(colorMatrix)
        isAntiAlias = false
    }
}

fun applyHdrSmpte2084And2086Correction(root: View, enabled: Boolean) {
    applyToTextureViews(root) { textureView ->
        if (enabled) {
            // A TextureView always reports a hardware layer, and its setLayerType only sets the
            // layer paint, which does nothing when that paint is already set.
            textureView.setLayerType(View.LAYER_TYPE_HARDWARE, hdrSmpte2084And2086CorrectionPaint)
        } else if (textureView.layerType != View.LAYER_TYPE_NONE) {
            // Only views that have a layer are reset, and clearing the type also drops the
            // correction paint.
            textureView.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }
}

fun applyHdrSmpte2084Correction(root: View, enabled: Boolean) {
    applyHdrSmpte2084And2086Correction(root, enabled)
}

/**
 * Depth-first walk; views that are neither a TextureView nor a ViewGroup are skipped.
 */
private fun applyToTextureViews(view: View, action: (TextureView) -> Unit) {
    when (view) {
        is TextureView -> action(view)
        is ViewGroup -> {
            for (index in 0 until view.childCount) {
                applyToTextureViews(view.getChildAt(index), action)
            }
        }
    }
}
