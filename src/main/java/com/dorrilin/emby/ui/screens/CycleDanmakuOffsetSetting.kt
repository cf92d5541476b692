/*
 * Advances the stored danmaku offsetMs to the value cycleDanmakuOffset returns for it, keeping
 * every other setting as it was.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleDanmakuOffsetSetting(container: AppContainer) {
    container.prefs.update { current ->
        current.copy(
            danmakuDisplay = current.danmakuDisplay.copy(
                offsetMs = cycleDanmakuOffset(current.danmakuDisplay.offsetMs),
            ),
        )
    }
}
