/*
 * Copies the settings with only bottomMaxRows stepped by cycleDanmakuRowCount, which is the same
 * stepping used for the scroll and top caps.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置底部轨数上限的 copy：只改 [DanmakuDisplaySettings.bottomMaxRows]。
 */
internal object CycleBottomMaxRows : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(bottomMaxRows = cycleDanmakuRowCount(cur.bottomMaxRows))
}
