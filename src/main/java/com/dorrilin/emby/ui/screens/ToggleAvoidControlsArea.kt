/*
 * Flips the avoidControlsArea danmaku flag in two ways: a suspend function that rewrites it in the
 * stored prefs, and a callable class that hands the same flip to updateDanmakuDisplay together
 * with its scope, state and container.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import androidx.compose.runtime.MutableState
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

internal suspend fun toggleAvoidControlsArea(container: AppContainer) {
    container.prefs.update { current ->
        current.copy(
            danmakuDisplay = current.danmakuDisplay.copy(
                avoidControlsArea = !current.danmakuDisplay.avoidControlsArea,
            ),
        )
    }
}

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain no-argument callback is
 * expected.
 */
class ToggleAvoidControlsArea(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container) { current ->
            current.copy(avoidControlsArea = !current.avoidControlsArea)
        }
    }
}
