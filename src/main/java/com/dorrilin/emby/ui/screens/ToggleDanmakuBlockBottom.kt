/*
 * Flips blockBottom in the danmaku display settings and returns a copy, so applying it twice
 * restores the original.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

// 底部弹幕开关。
internal object ToggleDanmakuBlockBottom : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            blockBottom = !cur.danmakuDisplay.blockBottom,
        ),
    )
}
