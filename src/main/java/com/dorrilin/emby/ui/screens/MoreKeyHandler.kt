/*
 * Preview key handler for the more button that tries to move focus to the active tab when the down
 * arrow is pressed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MoreKeyHandler(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    /**
     * The event is consumed only when requestActiveTabFocus returns true; key-up events and other
     * keys return false and pass on to normal handling.
     */
    override fun invoke(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown &&
            requestActiveTabFocus(
                tabsFocus = tabsFocus,
                activeTabIndex = activeTabIndex,
            )
}
