package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

private suspend fun toggleAvoidSubtitleArea(container: AppContainer) {
    // Flips the stored flag, so calling this twice restores it.
    container.prefs.update { current ->
        current.copy(
            danmakuDisplay = current.danmakuDisplay.copy(
                avoidSubtitleArea = !current.danmakuDisplay.avoidSubtitleArea,
            ),
        )
    }
}
