/*
 * Turns the bottom block toggle into a no-argument click callback that forwards the captured
 * scope, settings state and container, together with ToggleBlockBottom, to updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击底部弹幕屏蔽：布尔取反。 */
internal class ToggleBlockBottomClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, ToggleBlockBottom)
    }
}
