package com.dorrilin.emby.ui.screens

/**
 * A seek-bar quick-adjust request.
 *
 * The nonce tells consecutive requests apart.
 */
data class SeekBarQuickAdjustRequest(
    val nonce: Int,
    val direction: SeekBarQuickAdjustDirection,
    val presentation: SeekBarQuickAdjustPresentation
)
