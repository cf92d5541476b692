/*
 * Flips danmaku visibility in a settings copy, leaving every other display and settings field
 * unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object ToggleDanmakuVisible : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuDisplay = cur.danmakuDisplay.copy(visible = !cur.danmakuDisplay.visible),
    )
}
