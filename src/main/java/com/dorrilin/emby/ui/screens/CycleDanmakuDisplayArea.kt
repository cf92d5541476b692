/*
 * Replaces displayAreaPercent with the result of cycleDanmakuDisplayArea on its current value,
 * returning a copy with all other settings unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

// 显示区域循环切换。
internal object CycleDanmakuDisplayArea : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(
            displayAreaPercent = cycleDanmakuDisplayArea(cur.danmakuDisplay.displayAreaPercent),
        ),
    )
}
