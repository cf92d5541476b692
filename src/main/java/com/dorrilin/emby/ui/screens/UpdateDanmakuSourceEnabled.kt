/*
 * Hands ToggleDanmakuSourceEnabled to container.prefs.update; run suspends, so callers need a
 * coroutine.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

// 弹幕源总开关。
internal class UpdateDanmakuSourceEnabled(private val container: AppContainer) {
    suspend fun run() {
        container.prefs.update(ToggleDanmakuSourceEnabled)
    }
}
