/*
 * Draws the info-icon utility button on the detail screen and wires its focus and input behavior.
 * Attaching moreFocus lets other code move focus onto this button. Pressing down and clicking both
 * route through requestActiveTabFocus to send focus to the active tab. Gaining focus records
 * "more" as the last hero anchor.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

internal class DetailUtilityButtonContent(
    private val moreFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<String>,
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // The focus handler is remembered keyed on lastHeroAnchor, so the same instance survives
        // recompositions while that state object is unchanged; the key and click handlers are
        // rebuilt on every composition.
        DetailUtilityButton(
            icon = Icons.Filled.Info,
            modifier = Modifier
                .focusRequester(moreFocus)
                .onPreviewKeyEvent(
                    MoreKeyHandler(
                        tabsFocus = tabsFocus,
                        activeTabIndex = activeTabIndex,
                    ),
                )
                .onFocusChanged(remember(lastHeroAnchor) { MoreFocusHandler(lastHeroAnchor) }),
            onClick = MoreClickAction(
                tabsFocus = tabsFocus,
                activeTabIndex = activeTabIndex,
            ),
        )
    }
}
