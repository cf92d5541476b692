/*
 * Pairs a danmaku comment with its lane index, start and end milliseconds, and estimated pixel
 * width.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.danmaku.DanmakuComment

internal data class ScheduledDanmakuEntry(
    val comment: DanmakuComment,
    val laneIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val estimatedWidthPx: Float,
)
