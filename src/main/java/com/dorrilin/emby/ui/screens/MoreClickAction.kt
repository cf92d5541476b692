/*
 * Click callback that moves focus to the currently active tab through requestActiveTabFocus,
 * discarding that call's Boolean result.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class MoreClickAction(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        requestActiveTabFocus(
            tabsFocus = tabsFocus,
            activeTabIndex = activeTabIndex,
        )
    }
}
