package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

private suspend fun toggleAvoidControlsArea(container: AppContainer) {
    // Flips the stored flag; other danmakuDisplay fields are kept by copy.
    container.prefs.update { current ->
        current.copy(
            danmakuDisplay = current.danmakuDisplay.copy(
                avoidControlsArea = !current.danmakuDisplay.avoidControlsArea,
            ),
        )
    }
}
