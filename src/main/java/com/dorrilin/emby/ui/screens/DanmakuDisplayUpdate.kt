package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DanmakuDisplaySettings

internal class DanmakuDisplayUpdate(
    private val transform: (DanmakuDisplaySettings) -> DanmakuDisplaySettings
) : (AppSettings) -> AppSettings {
    /**
     * Only danmakuDisplay is replaced; every other setting is copied unchanged.
     */
    override fun invoke(cur: AppSettings): AppSettings =
        cur.copy(danmakuDisplay = transform(cur.danmakuDisplay))
}
