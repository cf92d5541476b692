/*
 * Bundles the state that requestBodyFocus needs into a () -> Boolean, so focus can be sent into
 * the detail body by a call with no arguments. The returned Boolean is passed through unchanged.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.emby.BaseItemDto

internal class RequestBodyFocusAction(
    private val item: BaseItemDto,
    private val seasonItems: List<BaseItemDto>,
    private val activeTabIndex: MutableState<Int>,
    private val versionsFocus: FocusRequester,
    private val seasonFocus: FocusRequester,
    private val episodeFocus: FocusRequester,
    private val peopleFocus: FocusRequester,
    private val recommendationFocus: FocusRequester
) : () -> Boolean {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(): Boolean {
        // Named arguments keep the five FocusRequesters, which share one type, from being swapped
        // if requestBodyFocus reorders its parameters.
        return requestBodyFocus(
            item = item,
            seasonItems = seasonItems,
            activeTabIndex = activeTabIndex,
            versionsFocus = versionsFocus,
            seasonFocus = seasonFocus,
            episodeFocus = episodeFocus,
            peopleFocus = peopleFocus,
            recommendationFocus = recommendationFocus
        )
    }
}
