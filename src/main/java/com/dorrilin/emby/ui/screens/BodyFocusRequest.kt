/*
 * Wraps requestBodyFocus as a no-argument callable returning Boolean, binding the active tab index
 * state and the focus requesters for the versions, people and recommendation sections so callers
 * can trigger it without holding them.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class BodyFocusRequest(
    private val activeTabIndex: MutableState<Int>,
    private val versionsFocus: FocusRequester,
    private val peopleFocus: FocusRequester,
    private val recommendationFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean =
        requestBodyFocus(
            activeTabIndex = activeTabIndex,
            versionsFocus = versionsFocus,
            peopleFocus = peopleFocus,
            recommendationFocus = recommendationFocus,
        )
}
