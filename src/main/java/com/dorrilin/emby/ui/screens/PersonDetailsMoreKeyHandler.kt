/*
 * Handles keys for the "more" action: a Down key-down moves focus to the works section through
 * requestWorksFocus, and that call's Boolean decides whether the event is consumed. Key-up and all
 * other keys return false and pass through.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class PersonDetailsMoreKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val worksFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean =
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown)
                requestWorksFocus(coroutineScope, worksFocus)
            else false
}
