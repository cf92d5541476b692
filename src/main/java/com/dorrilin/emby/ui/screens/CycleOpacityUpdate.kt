/*
 * Maps settings to a copy whose danmaku opacity becomes cycleDanmakuOpacity of the current value,
 * other fields unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object CycleOpacityUpdate : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            opacity = cycleDanmakuOpacity(cur.danmakuDisplay.opacity)
        )
    )
}
