/*
 * Copies the settings with topMaxRows stepped by cycleDanmakuRowCount, so the top, scroll and
 * bottom caps share one step sequence.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置顶部轨数上限的 copy：只改 [DanmakuDisplaySettings.topMaxRows]。
 */
internal object CycleTopMaxRows : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(topMaxRows = cycleDanmakuRowCount(cur.topMaxRows))
}
