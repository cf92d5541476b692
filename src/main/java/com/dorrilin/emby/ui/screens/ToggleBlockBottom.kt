/*
 * Flips blockBottom in a settings copy, so applying it twice restores the original value: false
 * becomes true, then false again.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * 底部弹幕屏蔽开关的 copy：只改 [DanmakuDisplaySettings.blockBottom]。
 */
internal object ToggleBlockBottom : (DanmakuDisplaySettings) -> DanmakuDisplaySettings {
    override fun invoke(cur: DanmakuDisplaySettings) =
        cur.copy(blockBottom = !cur.blockBottom)
}
