/*
 * Turns the offset step into a no-argument click callback that sends the captured scope, settings
 * state and container, plus CycleOffset, to updateDanmakuDisplay on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/**
 * 点击"偏移"：循环预设档位。
 */
internal class CycleOffsetClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleOffset)
    }
}
