/*
 * Replaces the stored danmaku source settings wholesale with a fixed value, as an AppSettings
 * update function.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DanmakuSourceSettings

internal class DanmakuSourceUpdate(
    private val next: DanmakuSourceSettings
) : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(danmakuSource = next)
}
