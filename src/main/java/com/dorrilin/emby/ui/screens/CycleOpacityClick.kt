/*
 * Turns the opacity step into a no-argument click callback: every call forwards the captured
 * scope, settings state and container, with CycleOpacity, to updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击"不透明度"：循环递进档位。 */
internal class CycleOpacityClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleOpacity)
    }
}
