/*
 * Exposes requestActiveTabFocus as a no-argument Boolean callable with the same tab focus
 * requesters and active index binding as TabsFocusRequest.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class TabsFocusRequest3(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        requestActiveTabFocus(
            tabsFocus = tabsFocus,
            activeTabIndex = activeTabIndex,
        )
}
