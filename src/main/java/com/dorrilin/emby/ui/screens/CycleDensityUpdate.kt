/*
 * Maps settings to a copy whose danmaku density becomes cycleDanmakuDensity of the current
 * density, other fields unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object CycleDensityUpdate : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            density = cycleDanmakuDensity(cur.danmakuDisplay.density)
        )
    )
}
