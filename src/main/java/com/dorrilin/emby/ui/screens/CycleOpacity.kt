/*
 * Copies the settings with opacity replaced by cycleDanmakuOpacity applied to the current opacity,
 * while the original object stays as it was.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置不透明度的 copy：只改 [DanmakuDisplaySettings.opacity]。
 */
internal object CycleOpacity : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(opacity = cycleDanmakuOpacity(cur.opacity))
}
