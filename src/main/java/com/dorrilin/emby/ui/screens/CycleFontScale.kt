/*
 * Copies the settings with fontScale replaced by what cycleDanmakuFontScale returns for the
 * current scale, and nothing else in the copy changes.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 设置字体大小的 copy：只改 [DanmakuDisplaySettings.fontScale]。
 */
internal object CycleFontScale : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(fontScale = cycleDanmakuFontScale(cur.fontScale))
}
