/*
 * A value key that pairs a decode mode with the HDR SMPTE correction flag; two keys are equal only
 * when both fields match.
 */
package com.dorrilin.emby.player

internal data class VlcRuntimeKey(
    val decodeMode: VlcDecodeMode,
    val enableHdrSmpteCorrection: Boolean,
)
