package com.dorrilin.emby.ui.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.math.abs
import kotlin.math.max

/**
 * Returns the index to scroll to the top so the target keeps edgePadding rows of look-ahead beyond
 * it, or null when no scroll is needed. Example: visible 10..15, padding 2, target 15 gives start
 * 12, leaving rows 16 and 17 below it.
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
    // Capped at visibleCount - 1, so a one-row viewport gets no padding.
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

    // Null when the computed start is already the first visible item.
    return targetStartIndex.takeUnless { it == firstVisibleItemIndex }
}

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
    // Counted from the nearest visible edge, so 0 means the target is on screen and nothing
    // scrolls, even with a nonzero scrollOffset.
    val distance = itemDistanceFromViewport(firstVisible, lastVisible, index)
    if (distance == 0) return

    val maxAnimatedDistance = max(
        animateWindow.coerceAtLeast(1) * if (lowEndUiDevice) 1 else 2,
        if (lowEndUiDevice) 2 else 4
    )
    // Far targets jump instead of animating through every item in between.
    if (distance > maxAnimatedDistance) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
    } else {
        animateScrollToItem(index = index, scrollOffset = scrollOffset)
    }
}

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
            // The window grows with the viewport. Example: 30 visible items and the default window
            // of 6 give max(6, 10) = 10.
            baseWindow.coerceAtLeast((visibleCount / 3).coerceAtLeast(6))
        }
    }

    if (distance > maxAnimatedDistance) {
        scrollToItem(index = index, scrollOffset = scrollOffset)
    } else {
        animateScrollToItem(index = index, scrollOffset = scrollOffset)
    }
}

suspend fun ScrollState.tvSmoothScrollTo(
    value: Int,
    lowEndUiDevice: Boolean,
    animateWindowPx: Float = 680f,
    animate: Boolean = true
) {
    // Clamped to 0..maxValue, so the delta below never overshoots.
    val targetValue = value.coerceIn(0, maxValue)
    if (!animate || lowEndUiDevice) {
        scrollTo(targetValue)
        return
    }

    val delta = targetValue - this.value
    val distance = abs(delta)
    if (distance == 0) return

    // Floored at 180px. With the default, 680 * 1.15 gives about 782px.
    val maxAnimatedDistance = animateWindowPx
        .coerceAtLeast(180f)
        .times(if (lowEndUiDevice) 0.8f else 1.15f)

    if (distance > maxAnimatedDistance) {
        scrollTo(targetValue)
    } else {
        animateScrollBy(delta.toFloat())
    }
}

private fun itemDistanceFromViewport(
    firstVisible: Int,
    lastVisible: Int,
    targetIndex: Int
): Int = when {
    targetIndex < firstVisible -> firstVisible - targetIndex
    targetIndex > lastVisible -> targetIndex - lastVisible
    else -> 0
}
