/*
 * Maps settings to a copy whose topMaxRows becomes cycleDanmakuRowCount of the current value,
 * other fields unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object CycleTopRowsUpdate : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            topMaxRows = cycleDanmakuRowCount(cur.danmakuDisplay.topMaxRows)
        )
    )
}
