/*
 * Bundles a viewport, its pixel width, lane height and lane counts with scheduled entries grouped
 * into scroll, top and bottom lists.
 */
package com.dorrilin.emby.ui.screens

internal data class DanmakuRenderPlan(
    val viewport: DanmakuViewport,
    val viewportWidthPx: Int,
    val laneHeightPx: Int,
    val totalLaneCount: Int,
    val scrollLaneCount: Int,
    val topLaneCount: Int,
    val bottomLaneCount: Int,
    val scrollEntries: List<ScheduledDanmakuEntry>,
    val topEntries: List<ScheduledDanmakuEntry>,
    val bottomEntries: List<ScheduledDanmakuEntry>,
)
