/*
 * Flips enabled in the danmaku source settings and returns a copy, so applying it twice restores
 * the original.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

// 弹幕源总开关。
internal object ToggleDanmakuSourceEnabled : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings = cur.copy(
        danmakuSource = cur.danmakuSource.copy(
            enabled = !cur.danmakuSource.enabled,
        ),
    )
}
