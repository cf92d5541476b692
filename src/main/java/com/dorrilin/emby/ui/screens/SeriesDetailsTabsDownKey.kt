/*
 * Builds a key handler for the series tabs. On a Down key-down it calls requestActiveTabFocus with
 * the tab requesters and the active index, and returns that result as the consumed flag.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun SeriesDetailsTabsDownKey(
    tabsFocus: List<FocusRequester>,
    activeTabIndex: MutableState<Int>,
): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
        requestActiveTabFocus(tabsFocus, activeTabIndex)
    } else {
        // Other keys and key-up events return false, so they pass through unhandled.
        false
    }
}
