/*
 * Hands ToggleDanmakuBlockTop to container.prefs.update; run suspends, so callers need coroutines.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

// 顶部弹幕开关。
internal class UpdateDanmakuBlockTop(private val container: AppContainer) {
    suspend fun run() {
        container.prefs.update(ToggleDanmakuBlockTop)
    }
}
