/*
 * Renders the primary hero button, bound to primaryFocus, that leads into the works section.
 * Clicking it or pressing Down on it both send focus there through requestWorksFocus. Gaining
 * focus writes "play" into the same anchor state that the "more" listener writes, so that state
 * holds whichever hero button was focused last.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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
import kotlinx.coroutines.CoroutineScope

internal class PersonDetailsPlayButtonContent(
    private val primaryFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val worksFocus: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        DetailActionButton(
            label = "参演作品",
            icon = Icons.Filled.PlayArrow,
            primary = true,
            modifier = Modifier
                .focusRequester(primaryFocus)
                .onPreviewKeyEvent { event -> if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) requestWorksFocus(coroutineScope, worksFocus) else false }
                .onFocusChanged { if (it.hasFocus) lastHeroAnchor.value = "play" },
            onClick = { requestWorksFocus(coroutineScope, worksFocus) },
        )
    }
}
