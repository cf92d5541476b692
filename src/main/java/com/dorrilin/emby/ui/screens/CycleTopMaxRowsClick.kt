/*
 * Turns the top row cap step into a no-argument click callback that passes its captured scope,
 * settings state and container, plus CycleTopMaxRows, to updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击"顶部轨数上限"：循环递进档位。 */
internal class CycleTopMaxRowsClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleTopMaxRows)
    }
}
