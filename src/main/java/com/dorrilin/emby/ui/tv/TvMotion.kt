/*
 * Holds shared motion settings and scroll helpers for the TV screens. TvMotion supplies easing
 * curves, focus animation specs and four route transition builders, where each builder swaps the
 * slide for a tiny scale when reducedMotion is true. The scroll extensions jump without animation
 * when animation is off or lowEndUiDevice is true. Otherwise they animate short moves and jump
 * over long ones. tvResolveFocusAlignedRowIndex picks the row start that keeps a focused item
 * clear of the viewport edges, and itemDistanceFromViewport counts how far an item target lies
 * outside the visible range.
 */
package com.dorrilin.emby.ui.tv

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.math.abs
import kotlin.math.max

/** Shared TV transition timings and curves. */
object TvMotion {
    /**
     * Strong ease-out curve that rises fast and settles slowly, used by both enter builders and
     * the focus tweens.
     */
    val StandardEasing: Easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    /**
     * Ease-in curve that starts slowly and accelerates, used by both exit builders.
     */
    val ExitEasing: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    /**
     * Damping just below 1 lets the focus scale overshoot slightly at most; the Dp spring below is
     * a little more damped and softer.
     */
    val FocusScaleSpec: FiniteAnimationSpec<Float> = spring<Float>(
        dampingRatio = 0.92f,
        stiffness = 620f,
    )
    val FocusDpSpec: FiniteAnimationSpec<Dp> = spring<Dp>(
        dampingRatio = 0.94f,
        stiffness = 560f,
    )
    val FocusColorSpec: FiniteAnimationSpec<Color> = tween(
        durationMillis = 170,
        easing = StandardEasing,
    )
    val FocusAlphaSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = 120,
        easing = StandardEasing,
    )

    /**
     * Forward entry is a fade plus a slide from the right and a slight grow; the fade starts 12 ms
     * in, or 8 ms in under reduced motion.
     */
    fun routeEnter(reducedMotion: Boolean = false): EnterTransition {
        val fade = fadeIn(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 120 else 150,
                delayMillis = if (reducedMotion) 8 else 12,
                easing = StandardEasing,
            ),
        )
        // Reduced motion drops the slide, so the only movement is a grow from 0.998.
        if (reducedMotion) {
            return fade + scaleIn(
                initialScale = 0.998f,
                animationSpec = tween(durationMillis = 140, easing = StandardEasing),
            )
        }
        return fade +
            slideInHorizontally(
                initialOffsetX = { width -> width / 36 },
                animationSpec = tween(durationMillis = 210, easing = StandardEasing),
            ) +
            scaleIn(
                initialScale = 0.994f,
                animationSpec = tween(durationMillis = 210, easing = StandardEasing),
            )
    }

    /**
     * Forward exit fades with the accelerating curve while sliding left and growing just past 1,
     * or only fades and grows to 1.002 under reduced motion.
     */
    fun routeExit(reducedMotion: Boolean = false): ExitTransition {
        val fade = fadeOut(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 100 else 120,
                easing = ExitEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleOut(
                targetScale = 1.002f,
                animationSpec = tween(durationMillis = 120, easing = ExitEasing),
            )
        }
        return fade +
            slideOutHorizontally(
                targetOffsetX = { width -> -width / 44 },
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            ) +
            scaleOut(
                targetScale = 1.004f,
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            )
    }

    /**
     * Back entry mirrors routeEnter, sliding in from the left by width / 40 (48 px at width 1920)
     * with slightly shorter timings.
     */
    fun routePopEnter(reducedMotion: Boolean = false): EnterTransition {
        val fade = fadeIn(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 110 else 140,
                delayMillis = if (reducedMotion) 8 else 10,
                easing = StandardEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleIn(
                initialScale = 0.998f,
                animationSpec = tween(durationMillis = 130, easing = StandardEasing),
            )
        }
        return fade +
            slideInHorizontally(
                initialOffsetX = { width -> -width / 40 },
                animationSpec = tween(durationMillis = 200, easing = StandardEasing),
            ) +
            scaleIn(
                initialScale = 0.995f,
                animationSpec = tween(durationMillis = 200, easing = StandardEasing),
            )
    }

    /**
     * Back exit slides right by width / 40, so both screens move rightward on back navigation,
     * opposite to the forward pair.
     */
    fun routePopExit(reducedMotion: Boolean = false): ExitTransition {
        val fade = fadeOut(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 96 else 115,
                easing = ExitEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleOut(
                targetScale = 1.002f,
                animationSpec = tween(durationMillis = 120, easing = ExitEasing),
            )
        }
        return fade +
            slideOutHorizontally(
                targetOffsetX = { width -> width / 40 },
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            ) +
            scaleOut(
                targetScale = 1.003f,
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            )
    }
}

/**
 * Returns the index to put first so the target keeps edgePadding items of room before either edge.
 * It returns null when the target is already inside that band. Example: items 0..5 visible and not
 * low end, so edgePadding is 2; target 5 is past 3, so the start is 5 - (6 - 2 - 1) = 2.
 */
fun LazyListState.tvResolveFocusAlignedRowIndex(
    targetIndex: Int,
    lowEndUiDevice: Boolean
): Int? {
    if (targetIndex < 0 || layoutInfo.totalItemsCount <= 0) return null
    val visibleItems = layoutInfo.visibleItemsInfo
    val firstVisible = visibleItems.firstOrNull()?.index ?: firstVisibleItemIndex
    val lastVisible = visibleItems.lastOrNull()?.index ?: firstVisible
    val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(1)
    val lookAheadItems = if (lowEndUiDevice) 1 else 2
    // Capping the padding at visibleCount - 1 gives a one-item viewport 0 padding, so the target
    // itself becomes first.
    val edgePadding = lookAheadItems.coerceIn(0, (visibleCount - 1).coerceAtLeast(0))

    val targetStartIndex = when {
        targetIndex < firstVisible + edgePadding -> {
            (targetIndex - edgePadding).coerceAtLeast(0)
        }

        targetIndex > lastVisible - edgePadding -> {
            (targetIndex - (visibleCount - edgePadding - 1)).coerceAtLeast(0)
        }

        else -> null
    } ?: return null

    // Null when the computed start is already first, meaning no scroll is needed.
    return targetStartIndex.takeUnless { it == firstVisibleItemIndex }
}

/**
 * Returns without scrolling when the target is already in the visible range, even if scrollOffset
 * differs.
 */
suspend fun LazyListState.tvSmoothScrollToItem(
    index: Int,
    lowEndUiDevice: Boolean,
    scrollOffset: Int = 0,
    animateWindow: Int = 3,
    animate: Boolean = true
) {
    if (index < 0 || layoutInfo.totalItemsCount <= 0) return

    if (!animate || lowEndUiDevice) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
        return
    }

    val visibleItems = layoutInfo.visibleItemsInfo
    val firstVisible = visibleItems.firstOrNull()?.index ?: firstVisibleItemIndex
    val lastVisible = visibleItems.lastOrNull()?.index ?: firstVisible
    val distance = itemDistanceFromViewport(firstVisible, lastVisible, index)
    if (distance == 0) return

    // On this path the default animateWindow of 3 gives max(3 * 2, 4) = 6, so a target 6 items
    // past the edge animates and one 7 items past jumps.
    val maxAnimatedDistance = max(
        animateWindow.coerceAtLeast(1) * if (lowEndUiDevice) 1 else 2,
        if (lowEndUiDevice) 2 else 4
    )
    if (distance > maxAnimatedDistance) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
    } else {
        animateScrollToItem(index = index, scrollOffset = scrollOffset)
    }
}

/**
 * Grid version of the list helper; its jump threshold widens as more cells are visible.
 */
suspend fun LazyGridState.tvSmoothScrollToItem(
    index: Int,
    lowEndUiDevice: Boolean,
    scrollOffset: Int = 0,
    animateWindow: Int = 6,
    animate: Boolean = true
) {
    if (index < 0 || layoutInfo.totalItemsCount <= 0) return

    if (!animate || lowEndUiDevice) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
        return
    }

    val visibleItems = layoutInfo.visibleItemsInfo
    val firstVisible = visibleItems.firstOrNull()?.index ?: firstVisibleItemIndex
    val lastVisible = visibleItems.lastOrNull()?.index ?: firstVisible
    val distance = itemDistanceFromViewport(firstVisible, lastVisible, index)
    if (distance == 0) return

    val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(1)
    val maxAnimatedDistance = animateWindow.coerceAtLeast(1).let { baseWindow ->
        if (lowEndUiDevice) {
            baseWindow.coerceAtLeast((visibleCount / 2).coerceAtLeast(4))
        } else {
            // The limit is the larger of animateWindow and a third of the visible cells, with a
            // floor of 6: 12 visible cells give 6, and 30 give 10.
            baseWindow.coerceAtLeast((visibleCount / 3).coerceAtLeast(6))
        }
    }

    if (distance > maxAnimatedDistance) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
    } else {
        animateScrollToItem(index = index, scrollOffset = scrollOffset)
    }
}

/**
 * The pixel target is clamped into 0..maxValue before any comparison, so out-of-range values
 * scroll to an end.
 */
suspend fun ScrollState.tvSmoothScrollTo(
    value: Int,
    lowEndUiDevice: Boolean,
    animateWindowPx: Float = 680f,
    animate: Boolean = true
) {
    val targetValue = value.coerceIn(0, maxValue)
    if (!animate || lowEndUiDevice) {
        scrollTo(targetValue)
        return
    }

    val delta = targetValue - this.value
    val distance = abs(delta)
    if (distance == 0) return

    // The window is floored at 180 px and multiplied by 1.15 on this path, so the default 680 px
    // allows 782 px of animation.
    val maxAnimatedDistance = animateWindowPx
        .coerceAtLeast(180f)
        .times(if (lowEndUiDevice) 0.8f else 1.15f)

    if (distance > maxAnimatedDistance) {
        scrollTo(targetValue)
    } else {
        // animateScrollBy takes a relative amount, so this passes the signed delta and not the
        // target value.
        animateScrollBy(delta.toFloat())
    }
}

/**
 * Counts the items between the target and the nearer end of the visible range, and gives 0 inside
 * it; with 4..9 visible, target 12 gives 3.
 */
private fun itemDistanceFromViewport(
    firstVisible: Int,
    lastVisible: Int,
    targetIndex: Int
): Int = when {
    targetIndex < firstVisible -> firstVisible - targetIndex
    targetIndex > lastVisible -> targetIndex - lastVisible
    else -> 0
}
