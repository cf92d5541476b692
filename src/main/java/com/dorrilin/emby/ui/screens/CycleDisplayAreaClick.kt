/*
 * Turns the display area step into a no-argument click callback: every invocation forwards the
 * captured scope, settings state and container, along with CycleDisplayArea, to
 * updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击"显示区域"：循环递进档位。 */
internal class CycleDisplayAreaClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleDisplayArea)
    }
}
