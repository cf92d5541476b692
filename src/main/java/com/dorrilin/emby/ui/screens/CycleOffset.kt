/*
 * Copies the settings with offsetMs replaced by what cycleDanmakuOffset returns for the current
 * offsetMs value.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置偏移的 copy：只改 [DanmakuDisplaySettings.offsetMs]。
 */
internal object CycleOffset : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(offsetMs = cycleDanmakuOffset(cur.offsetMs))
}
