/*
 * Hands ToggleDanmakuBlockBottom to container.prefs.update; run suspends, so callers need a
 * coroutine.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

// 底部弹幕开关。
internal class UpdateDanmakuBlockBottom(private val container: AppContainer) {
    suspend fun run() {
        container.prefs.update(ToggleDanmakuBlockBottom)
    }
}
