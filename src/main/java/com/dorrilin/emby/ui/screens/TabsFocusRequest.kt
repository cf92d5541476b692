/*
 * Exposes requestActiveTabFocus as a no-argument callable returning Boolean, bound to the tab
 * focus requesters and the active tab index state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class TabsFocusRequest(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        requestActiveTabFocus(
            tabsFocus = tabsFocus,
            activeTabIndex = activeTabIndex,
        )
}
