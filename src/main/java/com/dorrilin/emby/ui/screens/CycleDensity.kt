/*
 * Copies the settings with only density stepped by cycleDanmakuDensity, and the passed-in settings
 * object is not modified.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置密度的 copy：只改 [DanmakuDisplaySettings.density]。
 */
internal object CycleDensity : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(density = cycleDanmakuDensity(cur.density))
}
