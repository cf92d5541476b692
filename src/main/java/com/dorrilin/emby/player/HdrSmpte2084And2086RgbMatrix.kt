/*
 * Applies the configured 4x4 RGB matrix to HDR frames and a copy of identityRgbMatrix4x4
 * otherwise, and never reports itself as a no-op.
 */
package com.dorrilin.emby.player

import androidx.media3.effect.RgbMatrix

class HdrSmpte2084And2086RgbMatrix : RgbMatrix {
    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray =
        if (useHdr) {
            HdrSmpte2084And2086Config.exoRgbMatrix4x4()
        } else {
            identityRgbMatrix4x4.copyOf()
        }

    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = false
}
