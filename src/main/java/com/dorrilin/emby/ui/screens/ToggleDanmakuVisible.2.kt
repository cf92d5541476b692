/*
 * Flips the danmaku display's visible flag when invoked. Because it is a () -> Unit, an instance
 * can serve directly as a click callback.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings

import kotlinx.coroutines.CoroutineScope

class ToggleDanmakuVisibleHandler(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        // Only visible changes; every other field is copied from current.
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container) { current ->
            current.copy(visible = !current.visible)
        }
    }
}
