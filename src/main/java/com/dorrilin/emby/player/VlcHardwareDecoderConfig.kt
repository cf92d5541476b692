/*
 * Two flags: whether hardware decoding is enabled and whether direct rendering is allowed.
 */
package com.dorrilin.emby.player

data class VlcHardwareDecoderConfig(
    val enabled: Boolean,
    val allowDirectRendering: Boolean,
)
