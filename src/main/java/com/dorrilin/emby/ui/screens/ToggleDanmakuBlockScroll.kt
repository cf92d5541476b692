/*
 * Flips blockScroll in the danmaku display settings and returns a copy, so applying it twice
 * restores the original.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

// 滚动弹幕开关。
internal object ToggleDanmakuBlockScroll : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            blockScroll = !cur.danmakuDisplay.blockScroll,
        ),
    )
}
