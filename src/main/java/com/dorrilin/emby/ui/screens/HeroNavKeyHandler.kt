/*
 * Key handler for one hero nav item. Its Boolean result tells Compose whether the event is
 * consumed, which stops further handling, including default focus movement.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto

private class HeroNavKeyHandler(
    private val onRequestScrollDown: () -> Boolean,
    private val view: BaseItemDto,
    private val visiblePos: Int,
    private val hasHeroActions: Boolean,
    private val navFocusRequesters: List<FocusRequester>,
    private val viewIndex: Int,
    private val views: List<BaseItemDto>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through, so each press is judged once, on key-down.
        if (event.type != KeyEventType.KeyDown) return false
        // Left at the first item (with no hero actions) and right at the very last view are swallowed
        // so focus cannot leave the nav row.
        return when (event.key) {
            Key.DirectionDown -> {
                // Whether down is consumed depends entirely on the scroll request. When it returns
                // false, normal focus search moves down instead.
                val consumed = onRequestScrollDown()
                AppLog.d("HomeFocus", "heroNav key=DOWN viewId=${view.id} consumed=$consumed")
                consumed
            }
            Key.DirectionLeft -> {
                // When hero actions exist, left at position 0 is not consumed, so the focus
                // properties' left target, the details action, takes over.
                if (visiblePos == 0 && !hasHeroActions) {
                    true
                } else false
            }
            Key.DirectionRight -> {
                // Both checks are needed. For example, with 5 views and 3 requesters, only
                // viewIndex 4 at visiblePos 2 is consumed; any other pair lets right move
                // normally.
                viewIndex == views.lastIndex && visiblePos == navFocusRequesters.lastIndex
            }
            else -> false
        }
    }
}
