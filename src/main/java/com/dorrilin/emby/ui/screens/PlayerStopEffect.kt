/*
 * When its Compose effect is disposed, stops and clears the players held in the runtime state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class PlayerStopEffect(
    private val runtimeState: PlayerRuntimeState,
) : DisposableEffectResult {
    override fun dispose() {
        runtimeState.stopAndClearPlayers()
    }
}
