/*
 * Copies the settings, replacing displayAreaPercent with the value cycleDanmakuDisplayArea
 * computes from the current percentage.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置显示区域的 copy：只改 [DanmakuDisplaySettings.displayAreaPercent]，
 * 其它字段原样保留。
 */
internal object CycleDisplayArea : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(displayAreaPercent = cycleDanmakuDisplayArea(cur.displayAreaPercent))
}
