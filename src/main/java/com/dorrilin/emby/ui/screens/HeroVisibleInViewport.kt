package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Named top-level helper used by [HomeScreen].
 *
 * This object is instantiated from [HomeScreen] and separates derived
 * state expressions from inline Compose tree code.
 */
internal class HeroVisibleInViewport(
    private val listState: LazyListState
) : () -> Boolean {
    /**
     * Unlike the auto-rotate check, any scroll offset counts while item 0 is the first visible.
     */
    override fun invoke(): Boolean = listState.firstVisibleItemIndex == 0
}
