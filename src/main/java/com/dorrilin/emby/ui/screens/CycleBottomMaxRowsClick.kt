/*
 * Turns the bottom row cap step into a no-argument click callback: each call passes the captured
 * scope, settings state and container, plus CycleBottomMaxRows, to updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击"底部轨数上限"：循环递进档位。 */
internal class CycleBottomMaxRowsClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleBottomMaxRows)
    }
}
