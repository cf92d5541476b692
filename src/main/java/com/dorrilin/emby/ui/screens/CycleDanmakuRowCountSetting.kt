/*
 * Advances the stored bottomMaxRows to whatever cycleDanmakuRowCount returns for the current
 * count, copying all other settings unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleDanmakuRowCountSetting(container: AppContainer) {
    container.prefs.update { current ->
        current.copy(
            danmakuDisplay = current.danmakuDisplay.copy(
                bottomMaxRows = cycleDanmakuRowCount(current.danmakuDisplay.bottomMaxRows),
            ),
        )
    }
}
