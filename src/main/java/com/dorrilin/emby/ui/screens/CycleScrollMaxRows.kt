/*
 * Copies the settings with scrollMaxRows stepped by cycleDanmakuRowCount, which is the same
 * stepping function the top and bottom caps use.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置滚动轨数上限的 copy：只改 [DanmakuDisplaySettings.scrollMaxRows]，
 * 其余字段原样保留。
 */
internal object CycleScrollMaxRows : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(scrollMaxRows = cycleDanmakuRowCount(cur.scrollMaxRows))
}
