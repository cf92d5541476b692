/*
 * Focus-change callback for the primary action. When the element or a descendant holds focus, it
 * records PRIMARY as the last hero anchor and scrolls listState back to item 0.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RailFocusScrollHandler(
    private val scope: CoroutineScope,
    private val lastHeroAnchor: MutableState<com.dorrilin.emby.ui.screens.EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        // Losing focus leaves the anchor and the scroll position untouched.
        if (!focusState.hasFocus) return
        lastHeroAnchor.value = com.dorrilin.emby.ui.screens.EpisodeHeroAnchor.PRIMARY
        // The scroll is launched in scope because invoke cannot suspend.
        scope.launch { scrollRailToStart(listState, lowEndUiDevice) }
    }
}
