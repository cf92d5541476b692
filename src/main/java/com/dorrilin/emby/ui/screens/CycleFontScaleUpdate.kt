/*
 * Maps settings to a copy whose danmaku fontScale becomes cycleDanmakuFontScale of the current
 * value, other fields unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object CycleFontScaleUpdate : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            fontScale = cycleDanmakuFontScale(cur.danmakuDisplay.fontScale)
        )
    )
}
