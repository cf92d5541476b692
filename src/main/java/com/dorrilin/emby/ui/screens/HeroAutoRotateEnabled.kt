package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Named top-level helper used for hero auto-rotate enablement state.
 *
 * This object is instantiated from [HomeScreen] and used to separate
 * derived state expressions from inline Compose tree code.
 */
internal class HeroAutoRotateEnabled(
    private val listState: LazyListState
) : () -> Boolean {
    /**
     * Allows up to 7 px of scroll into the first item as slack. Any further scroll, or another
     * first item, stops rotation.
     */
    override fun invoke(): Boolean = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 8
}
