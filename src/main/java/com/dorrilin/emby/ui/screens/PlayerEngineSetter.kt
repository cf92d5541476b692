/*
 * Adapts an engine MutableState into a one-argument function. Each engine it receives is written
 * through setEngine, so callers get only the function and not the state itself.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.player.PlayerEngine

internal class PlayerEngineSetter(
    private val engineState: MutableState<PlayerEngine>,
) : Function1<PlayerEngine, Unit> {
    override fun invoke(engine: PlayerEngine) {
        setEngine(engineState, engine)
    }
}
