/*
 * Keeps a danmaku display change in step between screen state and stored preferences by running
 * one transform on each.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.dorrilin.emby.data.DanmakuDisplaySettings

/**
 * Lifts a display transform to whole settings, keeping all fields but danmakuDisplay.
 */
internal class DanmakuDisplayUpdate(
    private val transform: (DanmakuDisplaySettings) -> DanmakuDisplaySettings
) : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings =
        cur.copy(danmakuDisplay = transform(cur.danmakuDisplay))
}

// Applies the transform to the local state and, through DanmakuDisplayUpdate, to the stored
// settings.
internal fun updateDanmakuDisplay(
    scope: CoroutineScope,
    danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    container: AppContainer,
    transform: (DanmakuDisplaySettings) -> DanmakuDisplaySettings,
) {
    danmakuDisplaySettings.value = transform(danmakuDisplaySettings.value)
    // Stored settings get the transform itself, not the local result, so it applies to whatever
    // they hold at that moment.
    scope.launch { container.prefs.update(DanmakuDisplayUpdate(transform)) }
}
