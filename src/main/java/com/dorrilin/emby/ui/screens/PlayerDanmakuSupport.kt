/*
 * Turns danmaku comments and display settings into a lane schedule, then into positioned on-screen
 * items for a playback time, with helpers for status text and subtitle or control avoidance.
 * buildDanmakuRenderPlan does the work in order: it takes the larger bottom reserve, sizes the
 * danmaku band, derives font size and lane count from the height, splits lanes between scroll, top
 * and bottom, and greedily schedules each mode. activeDanmakuItemsAt then scans that plan for
 * entries live at the offset position and computes their x and y. Positions in a plan are valid
 * only for the width, height and settings it was built with.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.danmaku.DanmakuComment
import com.dorrilin.emby.data.DanmakuDisplaySettings
import com.dorrilin.emby.player.PlayerEngine
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The paddings plus the allowance give the subtitle overlay height: 190 + 56 = 246dp with controls
 * shown, 72 + 56 = 128dp without.
 */
private val SUBTITLE_BOTTOM_PADDING_WITH_CONTROLS: Dp = 190.dp
private val SUBTITLE_BOTTOM_PADDING_NO_CONTROLS: Dp = 72.dp
private val SUBTITLE_TEXT_SAFETY_ALLOWANCE: Dp = 56.dp
/**
 * Scroll entries stay on screen for 8000ms and fixed ones for 4500ms. The fixed duration also
 * serves as the minimum gap before a fixed lane is reused.
 */
private const val DANMAKU_SCROLL_DURATION_MS = 8_000L
private const val DANMAKU_FIXED_DURATION_MS = 4_500L

/**
 * Order sets precedence: loading hides an error, and an error hides loaded comments. For example,
 * loading with 300 comments already present still shows the loading text.
 */
fun buildDanmakuStatusText(state: PlayerDanmakuState): String {
    return when {
        state.loading -> "弹幕加载中"
        !state.errorMessage.isNullOrBlank() -> "弹幕加载失败"
        state.comments.isNotEmpty() -> "已加载 ${state.comments.size} 条"
        state.selectableCandidates.isNotEmpty() -> "等待选择匹配结果"
        else -> state.statusText
    }
}

/**
 * The when has no else branch, so it compiles only while EXO and VLC cover every PlayerEngine
 * value. subtitleText counts only for EXO, and the track flag counts only for VLC.
 */
fun shouldReserveDanmakuSubtitleSafety(
    engine: PlayerEngine,
    subtitleText: String?,
    subtitleTrackSelected: Boolean,
    exoShowNativeSubtitleView: Boolean,
    exoDirectAssFilePath: String?,
    vlcDirectAssFilePath: String?
): Boolean {
    return when (engine) {
        PlayerEngine.EXO -> {
            exoShowNativeSubtitleView || !subtitleText.isNullOrBlank() || !exoDirectAssFilePath.isNullOrBlank()
        }
        PlayerEngine.VLC -> {
            subtitleTrackSelected || !vlcDirectAssFilePath.isNullOrBlank()
        }
    }
}

fun calculateSubtitleSafetyDp(
    hasSubtitleOverlay: Boolean,
    showControls: Boolean
): Dp {
    // With no overlay there is nothing to keep danmaku away from, so no safety height is added.
    if (!hasSubtitleOverlay) return 0.dp
    val subtitleBottomPadding = if (showControls) {
        SUBTITLE_BOTTOM_PADDING_WITH_CONTROLS
    } else {
        SUBTITLE_BOTTOM_PADDING_NO_CONTROLS
    }
    return subtitleBottomPadding + SUBTITLE_TEXT_SAFETY_ALLOWANCE
}

fun calculateDanmakuReservedBottomPx(
    subtitleSafetyPx: Int,
    controlsSafetyPx: Int,
    avoidSubtitleArea: Boolean,
    avoidControlsArea: Boolean
): Int {
    // Negative inputs clamp to 0, and a disabled avoidance contributes 0 whatever its measured
    // height.
    val safeSubtitlePx = if (avoidSubtitleArea) subtitleSafetyPx.coerceAtLeast(0) else 0
    val safeControlsPx = if (avoidControlsArea) controlsSafetyPx.coerceAtLeast(0) else 0
    // 取较大保护高度即可同时覆盖字幕区和控制栏区。
    return max(safeSubtitlePx, safeControlsPx)
}

/**
 * Example: video 1080px, reserved 246px, so 834px is available. At 50% the band is 417px, topPx is
 * 417 and bottomPx is 834, so the band sits directly above the reserved area.
 */
fun calculateDanmakuViewport(
    videoHeightPx: Int,
    displayAreaPercent: Int,
    reservedBottomPx: Int
): DanmakuViewport {
    val availableHeightPx = (videoHeightPx - reservedBottomPx.coerceAtLeast(0)).coerceAtLeast(0)
    // The percentage is clamped to 25..100, so 0 or 150 behave as 25 or 100.
    val boundedDisplayPercent = displayAreaPercent.coerceIn(25, 100)
    val noDanmakuZonePx = ((availableHeightPx * boundedDisplayPercent) / 100f)
        .roundToInt()
        .coerceAtLeast(0)
    val topPx = (availableHeightPx - noDanmakuZonePx).coerceAtLeast(0)
    return DanmakuViewport(
        topPx = topPx,
        bottomPx = availableHeightPx,
        heightPx = (availableHeightPx - topPx).coerceAtLeast(0),
        reservedBottomPx = reservedBottomPx.coerceAtLeast(0)
    )
}

/**
 * This estimate sets scroll spacing and travel distance, and it is also used to centre fixed
 * items, so rendering and scheduling agree on width.
 */
private fun estimateDanmakuWidthPx(
    text: String,
    fontSizePx: Float,
    viewportWidthPx: Int
): Float {
    val charCount = text.length.coerceAtLeast(1)
    // Width is estimated at 0.62 em per character. It is kept between three font sizes and 82% of
    // the viewport width, with three font sizes taking precedence when the viewport is narrower.
    val estimated = charCount * fontSizePx * 0.62f
    return estimated.coerceIn(fontSizePx * 3f, max(fontSizePx * 3f, viewportWidthPx * 0.82f))
}

/**
 * Zero rows stays 0 and disables the track. Any nonzero row count stays at least 1. For example, 8
 * rows at density 0.5 gives 4, and 3 rows at 0.1 gives 0.3, which is raised to 1.
 */
private fun applyDanmakuDensity(configuredRows: Int, density: Float): Int {
    val safeRows = configuredRows.coerceAtLeast(0)
    if (safeRows == 0) return 0
    return (safeRows * density.coerceAtLeast(0.1f)).roundToInt().coerceAtLeast(1)
}

fun resolveDanmakuAnimatedPositionMs(
    anchorPositionMs: Long,
    anchorFrameTimeMs: Long,
    nowFrameTimeMs: Long,
    isPlaying: Boolean
): Long {
    val safeAnchorMs = anchorPositionMs.coerceAtLeast(0L)
    // While paused the anchor is shown as is, so danmaku freeze.
    if (!isPlaying) return safeAnchorMs
    // 播放中按帧时间差外推当前位置
    return safeAnchorMs + (nowFrameTimeMs - anchorFrameTimeMs).coerceAtLeast(0L)
}

/**
 * Example: 10 lanes with 8, 3 and 3 wanted (14) scale to 5.71, 2.14 and 2.14. The floors 5, 2 and
 * 2 leave one lane, which goes to scroll because it has the largest fraction, giving 6, 2 and 2.
 */
private fun resolveDanmakuLaneBudget(
    totalLaneCount: Int,
    desiredScrollLanes: Int,
    desiredTopLanes: Int,
    desiredBottomLanes: Int
): DanmakuLaneBudget {
    if (totalLaneCount <= 0) {
        return DanmakuLaneBudget(0, 0, 0)
    }

    val desiredTotal = desiredScrollLanes.coerceAtLeast(0) +
        desiredTopLanes.coerceAtLeast(0) +
        desiredBottomLanes.coerceAtLeast(0)
    if (desiredTotal <= totalLaneCount) {
        return DanmakuLaneBudget(
            scrollLaneCount = desiredScrollLanes.coerceAtLeast(0),
            topLaneCount = desiredTopLanes.coerceAtLeast(0),
            bottomLaneCount = desiredBottomLanes.coerceAtLeast(0)
        )
    }

    // 按比例缩减各轨道行数，剩余行按小数部分从大到小补齐
    val factors = listOf(
        desiredScrollLanes.coerceAtLeast(0).toFloat(),
        desiredTopLanes.coerceAtLeast(0).toFloat(),
        desiredBottomLanes.coerceAtLeast(0).toFloat()
    )
    val factorSum = desiredTotal.toFloat()
    val scaled = factors.map { (totalLaneCount.toFloat() * it) / factorSum }
    val counts = scaled.map { it.toInt() }.toMutableList()
    var remaining = totalLaneCount - counts.sum()
    val fractionalOrder = scaled.mapIndexed { index, value -> index to (value - counts[index]) }
        .sortedByDescending { it.second }

    // Leftover lanes go only to tracks that asked for some, so a blocked track stays at 0. Equal
    // fractions keep list order, so scroll wins ties.
    for ((index, _) in fractionalOrder) {
        if (remaining <= 0) break
        if (factors[index] > 0f) {
            counts[index] += 1
            remaining -= 1
        }
    }

    return DanmakuLaneBudget(
        scrollLaneCount = counts.getOrElse(0) { 0 },
        topLaneCount = counts.getOrElse(1) { 0 },
        bottomLaneCount = counts.getOrElse(2) { 0 }
    )
}

/**
 * Wider comments move faster, because each covers viewport plus its own width in the same time.
 * Example: viewport 1000, spacing 25.6, previous width 200 and a start 2000ms in. The previous has
 * moved 300, which is at least 225.6, so the first check passes. The next comment, width 300,
 * travels 975 over the remaining 6000ms, leaving a 25px gap below 25.6, so it is rejected.
 */
private fun canReuseScrollLane(
    previousEntry: ScheduledDanmakuEntry,
    nextStartMs: Long,
    nextWidthPx: Float,
    durationMs: Long,
    viewportWidthPx: Float,
    spacingPx: Float
): Boolean {
    // The previous comment has already left the screen, so the lane is free.
    if (nextStartMs >= previousEntry.endMs) return true
    val previousDurationMs = (previousEntry.endMs - previousEntry.startMs).coerceAtLeast(1L)
    val previousElapsedMs = (nextStartMs - previousEntry.startMs).coerceAtLeast(0L)
    val previousTravel = (viewportWidthPx + previousEntry.estimatedWidthPx) *
        (previousElapsedMs.toFloat() / previousDurationMs.toFloat())
    // The previous tail must be at least spacingPx clear of the right edge before a new comment
    // may enter.
    if (previousTravel < previousEntry.estimatedWidthPx + spacingPx) {
        return false
    }

    val overlapPreviousLeftMs = previousEntry.endMs - nextStartMs
    if (overlapPreviousLeftMs <= 0L) return true
    // Checks that the faster or slower newcomer has not caught the previous comment by the time
    // the previous one exits on the left.
    val nextTravel = (viewportWidthPx + nextWidthPx) *
        (overlapPreviousLeftMs.toFloat() / durationMs.coerceAtLeast(1L).toFloat())
    return (viewportWidthPx - nextTravel) >= spacingPx
}

/**
 * Each lane remembers only its last entry, so reuse is judged against that tail alone. Comments
 * that fit no lane are dropped rather than delayed. Scroll lanes take indices from 0, which makes
 * them the top rows of the band.
 */
private fun scheduleScrollTrack(
    comments: List<DanmakuComment>,
    laneCount: Int,
    durationMs: Long,
    fontSizePx: Float,
    viewportWidthPx: Int
): List<ScheduledDanmakuEntry> {
    if (comments.isEmpty() || laneCount <= 0) return emptyList()

    val laneTails = arrayOfNulls<ScheduledDanmakuEntry>(laneCount)
    val entries = ArrayList<ScheduledDanmakuEntry>(comments.size)
    val viewportWidth = viewportWidthPx.coerceAtLeast(1).toFloat()
    val spacingPx = fontSizePx * 0.8f

    // Sorting by time, then id, keeps tail comparisons valid and makes ties deterministic.
    for (comment in comments.sortedWith(compareBy<DanmakuComment> { it.positionMs }.thenBy { it.id })) {
        val estimatedWidth = estimateDanmakuWidthPx(comment.text, fontSizePx, viewportWidthPx)
        val laneIndex = (0 until laneCount).firstOrNull { index ->
            val tail = laneTails[index] ?: return@firstOrNull true
            canReuseScrollLane(
                previousEntry = tail,
                nextStartMs = comment.positionMs,
                nextWidthPx = estimatedWidth,
                durationMs = durationMs,
                viewportWidthPx = viewportWidth,
                spacingPx = spacingPx
            )
        } ?: continue
        val entry = ScheduledDanmakuEntry(
            comment = comment,
            laneIndex = laneIndex,
            startMs = comment.positionMs,
            endMs = comment.positionMs + durationMs,
            estimatedWidthPx = estimatedWidth
        )
        entries += entry
        laneTails[laneIndex] = entry
    }
    return entries
}

/**
 * A lane is free once the position reaches its stored time. Long.MIN_VALUE lets the first comment
 * use any lane. Because callers pass minGap equal to duration, entries in one lane never overlap,
 * and extra comments are dropped.
 */
private fun scheduleFixedTrack(
    comments: List<DanmakuComment>,
    laneCount: Int,
    durationMs: Long,
    minGapMs: Long,
    fontSizePx: Float,
    viewportWidthPx: Int,
    laneOffset: Int = 0
): List<ScheduledDanmakuEntry> {
    if (comments.isEmpty() || laneCount <= 0) return emptyList()

    val laneAvailableAt = LongArray(laneCount) { Long.MIN_VALUE }
    val entries = ArrayList<ScheduledDanmakuEntry>(comments.size)
    for (comment in comments.sortedWith(compareBy<DanmakuComment> { it.positionMs }.thenBy { it.id })) {
        val laneIndex = (0 until laneCount).firstOrNull { index ->
            comment.positionMs >= laneAvailableAt[index]
        } ?: continue
        entries += ScheduledDanmakuEntry(
            comment = comment,
            laneIndex = laneIndex + laneOffset,
            startMs = comment.positionMs,
            endMs = comment.positionMs + durationMs,
            estimatedWidthPx = estimateDanmakuWidthPx(comment.text, fontSizePx, viewportWidthPx)
        )
        laneAvailableAt[laneIndex] = comment.positionMs + minGapMs
    }
    return entries
}

internal fun buildDanmakuRenderPlan(
    comments: List<DanmakuComment>,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    displaySettings: DanmakuDisplaySettings,
    subtitleSafetyPx: Int,
    controlsSafetyPx: Int
): DanmakuRenderPlan {
    val reservedBottomPx = calculateDanmakuReservedBottomPx(
        subtitleSafetyPx = subtitleSafetyPx,
        controlsSafetyPx = controlsSafetyPx,
        avoidSubtitleArea = displaySettings.avoidSubtitleArea,
        avoidControlsArea = displaySettings.avoidControlsArea
    )
    val viewport = calculateDanmakuViewport(
        videoHeightPx = viewportHeightPx,
        displayAreaPercent = displaySettings.displayAreaPercent,
        reservedBottomPx = reservedBottomPx
    )
    // The font is 3% of the full height, at least 18px, times fontScale (at least 0.7). Example:
    // at 1080px and scale 1 it is 32.4px, giving lanes of 47px, so a 417px band holds 8 lanes.
    val baseFontSizePx = (viewportHeightPx * 0.03f).coerceAtLeast(18f) * displaySettings.fontScale.coerceAtLeast(0.7f)
    val laneHeightPx = (baseFontSizePx * 1.45f).roundToInt().coerceAtLeast(1)
    // At least one lane is kept even when the band has zero height.
    val laneCount = (viewport.heightPx / laneHeightPx).coerceAtLeast(1)
    val laneBudget = resolveDanmakuLaneBudget(
        totalLaneCount = laneCount,
        desiredScrollLanes = if (displaySettings.blockScroll) 0 else applyDanmakuDensity(displaySettings.scrollMaxRows, displaySettings.density),
        desiredTopLanes = if (displaySettings.blockTop) 0 else applyDanmakuDensity(displaySettings.topMaxRows, displaySettings.density),
        desiredBottomLanes = if (displaySettings.blockBottom) 0 else applyDanmakuDensity(displaySettings.bottomMaxRows, displaySettings.density)
    )

    // Mode 1 fills scroll lanes, 5 fills top lanes and 4 fills bottom lanes. Comments with any
    // other mode are never scheduled.
    val scrollEntries = scheduleScrollTrack(
        comments = comments.filter { it.mode == 1 },
        laneCount = laneBudget.scrollLaneCount,
        durationMs = DANMAKU_SCROLL_DURATION_MS,
        fontSizePx = baseFontSizePx,
        viewportWidthPx = viewportWidthPx
    )
    val topEntries = scheduleFixedTrack(
        comments = comments.filter { it.mode == 5 },
        laneCount = laneBudget.topLaneCount,
        durationMs = DANMAKU_FIXED_DURATION_MS,
        minGapMs = DANMAKU_FIXED_DURATION_MS,
        fontSizePx = baseFontSizePx,
        viewportWidthPx = viewportWidthPx,
        laneOffset = laneBudget.scrollLaneCount
    )
    val bottomEntries = scheduleFixedTrack(
        comments = comments.filter { it.mode == 4 },
        laneCount = laneBudget.bottomLaneCount,
        durationMs = DANMAKU_FIXED_DURATION_MS,
        minGapMs = DANMAKU_FIXED_DURATION_MS,
        fontSizePx = baseFontSizePx,
        viewportWidthPx = viewportWidthPx
    )

    return DanmakuRenderPlan(
        viewport = viewport,
        viewportWidthPx = viewportWidthPx,
        laneHeightPx = laneHeightPx,
        totalLaneCount = laneCount,
        scrollLaneCount = laneBudget.scrollLaneCount,
        topLaneCount = laneBudget.topLaneCount,
        bottomLaneCount = laneBudget.bottomLaneCount,
        scrollEntries = scrollEntries,
        topEntries = topEntries,
        bottomEntries = bottomEntries
    )
}

internal fun activeDanmakuItemsAt(
    plan: DanmakuRenderPlan,
    positionMs: Long,
    userOffsetMs: Long
): List<ActiveDanmakuItem> {
    // The user offset shifts the lookup time, not the schedule, so changing it needs no new plan.
    val adjustedPositionMs = (positionMs + userOffsetMs).coerceAtLeast(0L)
    val viewportWidthPx = plan.viewportWidthPx.coerceAtLeast(1).toFloat()

    val topItems = plan.topEntries.mapNotNull { entry ->
        if (adjustedPositionMs !in entry.startMs..entry.endMs) return@mapNotNull null
        ActiveDanmakuItem(
            id = entry.comment.id,
            text = entry.comment.text,
            colorRgb = entry.comment.colorRgb,
            xPx = (viewportWidthPx - entry.estimatedWidthPx) / 2f,
            yPx = (plan.viewport.topPx + entry.laneIndex * plan.laneHeightPx).toFloat()
        )
    }
    val bottomItems = plan.bottomEntries.mapNotNull { entry ->
        if (adjustedPositionMs !in entry.startMs..entry.endMs) return@mapNotNull null
        ActiveDanmakuItem(
            id = entry.comment.id,
            text = entry.comment.text,
            colorRgb = entry.comment.colorRgb,
            xPx = (viewportWidthPx - entry.estimatedWidthPx) / 2f,
            yPx = (plan.viewport.bottomPx - (entry.laneIndex + 1) * plan.laneHeightPx).toFloat()
        )
    }
    val scrollItems = plan.scrollEntries.mapNotNull { entry ->
        if (adjustedPositionMs !in entry.startMs..entry.endMs) return@mapNotNull null
        // At progress 0, x equals the viewport width, just off the right edge. At progress 1, x
        // equals minus the width, fully off the left.
        val progress =
            ((adjustedPositionMs - entry.startMs).toFloat() / (entry.endMs - entry.startMs).toFloat())
                .coerceIn(0f, 1f)
        ActiveDanmakuItem(
            id = entry.comment.id,
            text = entry.comment.text,
            colorRgb = entry.comment.colorRgb,
            xPx = viewportWidthPx - (entry.estimatedWidthPx + viewportWidthPx) * progress,
            yPx = (plan.viewport.topPx + entry.laneIndex * plan.laneHeightPx).toFloat()
        )
    }
    // Every entry is scanned on each call. Sorting by y gives a top-to-bottom draw order.
    return (scrollItems + topItems + bottomItems).sortedBy { it.yPx }
}
