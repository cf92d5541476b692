/*
 * Wraps requestActiveTabFocus as a () -> Boolean and returns its result unchanged. It is the same
 * call the hero buttons make on Down.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class RequestActiveTabFocusAction(
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>
) : () -> Boolean {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(): Boolean {
        return requestActiveTabFocus(tabsFocus, activeTabIndex)
    }
}
