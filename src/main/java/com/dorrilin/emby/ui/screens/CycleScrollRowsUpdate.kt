/*
 * Maps settings to a copy whose scrollMaxRows becomes cycleDanmakuRowCount of the current value,
 * leaving every other field as is.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object CycleScrollRowsUpdate : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            scrollMaxRows = cycleDanmakuRowCount(cur.danmakuDisplay.scrollMaxRows)
        )
    )
}
