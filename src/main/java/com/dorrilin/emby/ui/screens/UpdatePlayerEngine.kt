/*
 * Stores the given PlayerEngine as preferredPlayer through one prefs update, keeping all other
 * settings unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.player.PlayerEngine

internal suspend fun updatePlayerEngine(
    container: AppContainer,
    next: PlayerEngine,
) {
    container.prefs.update { current -> current.copy(preferredPlayer = next) }
}
