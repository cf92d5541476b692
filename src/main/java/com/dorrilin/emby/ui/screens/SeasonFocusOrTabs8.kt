/*
 * Chooses where focus goes: to the season selector when the item is not an episode and has more
 * than one season, otherwise to the active tab through requestActiveTabFocus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.emby.BaseItemDto

internal class SeasonFocusOrTabs8(
    private val item: BaseItemDto,
    private val seasonItems: List<BaseItemDto>,
    private val boxScope: BoxScope,
    private val seasonFocus: FocusRequester,
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>
) : () -> Boolean {
    override fun invoke(): Boolean {
        return if (item.type != "Episode" && seasonItems.size > 1) {
            // A focus request that throws is caught and reported as false, so callers always get a
            // Boolean result.
            runCatching {
                seasonFocus.requestFocus()
                true
            }.getOrDefault(false)
        } else {
            requestActiveTabFocus(tabsFocus, activeTabIndex)
        }
    }
}
