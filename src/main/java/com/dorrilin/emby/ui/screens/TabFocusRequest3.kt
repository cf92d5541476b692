/*
 * Wraps requestActiveTabFocus with fixed tab requesters and the index state, giving a no-argument
 * callback that returns its Boolean result.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class TabFocusRequest3(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>
) : () -> Boolean {
    override fun invoke() = requestActiveTabFocus(tabsFocus, activeTabIndex)
}
