/*
 * Hands ToggleDanmakuVisible to container.prefs.update; run suspends, so callers need coroutines.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal class UpdateDanmakuVisible(private val container: AppContainer) {
    suspend fun run() {
        container.prefs.update(ToggleDanmakuVisible)
    }
}
