/*
 * Draws scrolling danmaku comments over the player area. Comments are shifted by the source and
 * user offsets, and a playback position is interpolated every frame while playing. A render plan
 * is built once the viewport size is known, and the items active at the current position are drawn
 * as text at their planned pixel offsets. Until the first size measurement, only an empty
 * measuring box is composed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.dorrilin.emby.danmaku.DanmakuComment
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

@Composable
fun BoxScope.DanmakuOverlay(
    comments: List<DanmakuComment>,
    displaySettings: DanmakuDisplaySettings,
    currentPositionMs: Long,
    isPlaying: Boolean,
    sourceShiftMs: Long,
    subtitleSafetyPx: Int,
    controlsSafetyPx: Int,
    modifier: Modifier = Modifier
) {
    // When hidden or with no comments nothing is composed, so no size is measured either.
    if (!displaySettings.visible || comments.isEmpty()) return

    var viewportWidthPx by remember { mutableStateOf(0) }
    var viewportHeightPx by remember { mutableStateOf(0) }
    // Seeded with the reported position, clamped to zero, so the first frame has a sane value
    // before the effect runs.
    var animatedPositionMs by remember { mutableLongStateOf(currentPositionMs.coerceAtLeast(0L)) }

    // Each comment time gets both shifts and is clamped at zero, e.g. 1000 ms with a source shift
    // of -1500 and an offset of 200 gives -300, stored as 0.
    val adjustedComments = remember(comments, sourceShiftMs, displaySettings.offsetMs) {
        comments.map { comment ->
            comment.copy(
                positionMs = (
                    comment.positionMs +
                        sourceShiftMs +
                        displaySettings.offsetMs
                    ).coerceAtLeast(0L)
            )
        }
    }

    // Interpolates the position from the last reported player position using frame times.
    LaunchedEffect(currentPositionMs, isPlaying) {
        val anchorPositionMs = currentPositionMs.coerceAtLeast(0L)
        // The effect restarts whenever the reported position or play state changes; when paused it
        // just snaps to the reported position and ends.
        if (!isPlaying) {
            animatedPositionMs = anchorPositionMs
            return@LaunchedEffect
        }

        // The first frame time after a new report becomes the anchor that elapsed time is measured
        // from.
        var anchorFrameTimeMs = withFrameMillis { it }
        animatedPositionMs = anchorPositionMs
        // Runs once per frame until the effect is cancelled by the next report or by leaving
        // composition.
        while (isActive) {
            withFrameMillis { frameTimeMs ->
                animatedPositionMs = resolveDanmakuAnimatedPositionMs(
                    anchorPositionMs = anchorPositionMs,
                    anchorFrameTimeMs = anchorFrameTimeMs,
                    nowFrameTimeMs = frameTimeMs,
                    isPlaying = true
                )
            }
        }
    }

    // Keyed on layout inputs only, so the plan is not rebuilt on every frame.
    val renderPlan = remember(
        adjustedComments,
        viewportWidthPx,
        viewportHeightPx,
        displaySettings,
        subtitleSafetyPx,
        controlsSafetyPx
    ) {
        // Size stays zero until onSizeChanged reports it, so no plan can be built yet.
        if (viewportWidthPx <= 0 || viewportHeightPx <= 0) {
            null
        } else {
            buildDanmakuRenderPlan(
                comments = adjustedComments,
                viewportWidthPx = viewportWidthPx,
                viewportHeightPx = viewportHeightPx,
                displaySettings = displaySettings,
                subtitleSafetyPx = subtitleSafetyPx,
                controlsSafetyPx = controlsSafetyPx
            )
        }
    }
    // Recomputed whenever the animated position changes, which is each frame during playback.
    val activeItems = remember(renderPlan, animatedPositionMs) {
        renderPlan
            ?.let { activeDanmakuItemsAt(it, animatedPositionMs, 0L) }
            .orEmpty()
    }

    // This box only measures the viewport; the size update re-keys the plan and the next
    // composition renders.
    if (renderPlan == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .onSizeChanged {
                    viewportWidthPx = it.width
                    viewportHeightPx = it.height
                }
        )
        return
    }

    // The base is 1.5% of the viewport height with a floor of 12, times fontScale (floor 0.7);
    // e.g. a 1080 height at scale 1 gives 16.2, which is applied as sp.
    val fontSizePx = (viewportHeightPx * 0.015f)
        .coerceAtLeast(12f) * displaySettings.fontScale.coerceAtLeast(0.7f)

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged {
                viewportWidthPx = it.width
                viewportHeightPx = it.height
            }
    ) {
        // Each item is one line of text; its RGB is forced opaque by OR-ing in a full alpha byte,
        // then the opacity setting is applied as alpha.
        activeItems.forEach { item ->
            Text(
                text = item.text,
                modifier = Modifier.offset {
                    // The offset is read in the layout phase and rounded to whole pixels.
                    IntOffset(
                        x = item.xPx.roundToInt(),
                        y = item.yPx.roundToInt()
                    )
                },
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color((item.colorRgb.toLong() or 0xFF000000L).toInt())
                        .copy(alpha = displaySettings.opacity),
                    fontSize = fontSizePx.sp,
                    fontWeight = FontWeight.SemiBold,
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.78f),
                        offset = Offset(0f, 2f),
                        blurRadius = 6f
                    )
                )
            )
        }
    }
}
