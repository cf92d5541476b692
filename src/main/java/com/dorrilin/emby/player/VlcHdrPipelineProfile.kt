/*
 * A named set of flags for tone mapping, the adjust filter and disabling direct rendering.
 */
package com.dorrilin.emby.player

internal data class VlcHdrPipelineProfile(
    val id: String,
    val enableToneMap: Boolean,
    val enableAdjustFilter: Boolean,
    val disableDirectRendering: Boolean,
)
