/*
 * Maps D-pad keys on a season chip. Up calls the move-up callback, down tries to focus the episode
 * target, and every other key returns false. Both directions act on key-down only.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeasonKeyHandler(
    private val onMoveUpFromSeason: () -> Boolean,
    private val scope: LazyItemScope,
    private val episodeFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        // The callback's Boolean becomes the result directly, so it decides whether the up press
        // is consumed.
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> onMoveUpFromSeason()
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
            // runCatching turns a requestFocus that throws into false, leaving the down press
            // unconsumed instead of crashing.
            runCatching { episodeFocusRequester.requestFocus() }.isSuccess
        }
        else -> false
    }
}
