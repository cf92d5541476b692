/*
 * Reads the State only when invoked, so the current toggle action runs, not the one present at
 * construction.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State

private class HiddenControlsTogglePlayback(
    private val playbackToggleAction: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        playbackToggleAction.value.invoke()
    }
}
