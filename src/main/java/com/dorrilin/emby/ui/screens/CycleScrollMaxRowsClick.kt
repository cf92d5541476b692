/*
 * Turns the scroll row cap step into a no-argument click callback, so any UI element holding it
 * triggers updateDanmakuDisplay with the captured scope, settings state, container and
 * CycleScrollMaxRows.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/**
 * 点击"滚动轨数上限"：循环递进档位。
 */
internal class CycleScrollMaxRowsClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleScrollMaxRows)
    }
}
