/*
 * Splits lanes into three counts: scrolling, top and bottom lanes.
 */
package com.dorrilin.emby.ui.screens

internal data class DanmakuLaneBudget(
    val scrollLaneCount: Int,
    val topLaneCount: Int,
    val bottomLaneCount: Int
)
