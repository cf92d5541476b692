// Stand-in for androidx.media3:media3-effect, which no registry here serves: only the member the
// app calls. It builds no GL shader: ExoPlayer needs the real library to apply a video effect.
package androidx.media3.effect

import androidx.media3.common.Effect

interface RgbMatrix : Effect {
    fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray

    fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = false
}
