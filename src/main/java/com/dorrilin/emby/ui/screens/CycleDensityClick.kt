/*
 * Turns the density step into a no-argument click callback, so each call hands the captured scope,
 * settings state and container, together with CycleDensity, to updateDanmakuDisplay.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings
import kotlinx.coroutines.CoroutineScope

/** 点击"密度"：循环递进档位。 */
internal class CycleDensityClick(
    private val scope: CoroutineScope,
    private val danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        updateDanmakuDisplay(scope, danmakuDisplaySettings, container, CycleDensity)
    }
}
