/*
 * Hands ToggleDanmakuBlockScroll to container.prefs.update; run suspends, so callers need a
 * coroutine.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

// 滚动弹幕开关。
internal class UpdateDanmakuBlockScroll(private val container: AppContainer) {
    suspend fun run() {
        container.prefs.update(ToggleDanmakuBlockScroll)
    }
}
