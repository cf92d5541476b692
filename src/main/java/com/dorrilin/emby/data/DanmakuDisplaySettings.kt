/*
 * Holds the danmaku overlay display options as one immutable serializable value, with defaults
 * that kotlinx.serialization fills in for any field missing from decoded input.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, DanmakuDisplaySettings() gives the full default set, and
 * copy() can change single options.
 */
@Serializable
data class DanmakuDisplaySettings(
    val visible: Boolean = true,
    val displayAreaPercent: Int = 75,
    val opacity: Float = 0.88f,
    val fontScale: Float = 1.0f,
    val density: Float = 1.0f,
    val scrollMaxRows: Int = 6,
    val topMaxRows: Int = 2,
    val bottomMaxRows: Int = 2,
    val offsetMs: Long = 0L,
    val avoidSubtitleArea: Boolean = true,
    val avoidControlsArea: Boolean = true,
    val blockScroll: Boolean = false,
    val blockTop: Boolean = false,
    val blockBottom: Boolean = false,
)
