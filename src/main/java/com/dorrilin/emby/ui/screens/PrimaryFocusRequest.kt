/*
 * Puts focus on the primary action at most once while didRequestFocus stays false.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestPrimaryFocus(
    didRequestFocus: MutableState<Boolean>,
    primaryActionFocus: FocusRequester
) {
    if (didRequestFocus.value) return
    // With the 56 ms gaps, the four attempts run at about 180, 236, 292 and 348 ms.
    delay(180L)
    repeat(4) { attempt ->
        if (attempt > 0) delay(56L)
        // An exception from requestFocus is swallowed, so the remaining attempts and the flag
        // update still run.
        runCatching { primaryActionFocus.requestFocus() }
    }
    didRequestFocus.value = true
}
