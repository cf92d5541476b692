/*
 * Renders the info utility button of the detail hero row. Pressing Down or clicking sends focus to
 * the active tab through requestActiveTabFocus. Gaining focus stores "more" in lastHeroAnchor, the
 * same state the play button sets to "play".
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

internal class MoreActionContent(
    private val moreFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<String>,
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>
) : @Composable () -> Unit {

    /**
     * Metoda određuje sadržaj na ekranu na osnovu parametara komponente.
     */
    @Composable
    override fun invoke() {
        DetailUtilityButton(
            icon = Icons.Filled.Info,
            modifier = Modifier
                .focusRequester(moreFocus)
                .onPreviewKeyEvent {
                    // Only a KeyDown of DirectionDown is handled, and the Boolean from
                    // requestActiveTabFocus becomes the consumed flag. Key-up events and other
                    // keys return false, so they keep propagating.
                    if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                        requestActiveTabFocus(tabsFocus, activeTabIndex)
                    } else false
                }
                .onFocusChanged {
                    if (it.hasFocus) lastHeroAnchor.value = "more"
                },
            onClick = { requestActiveTabFocus(tabsFocus, activeTabIndex) }
        )
    }
}
