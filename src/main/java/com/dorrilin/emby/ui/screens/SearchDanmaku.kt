package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.data.DanmakuSourceSettings
import okhttp3.HttpUrl

internal suspend fun SearchDanmaku(
    payload: PlaybackPayload,
    danmakuBaseUrl: HttpUrl?,
    scope: BoxScope,
    currentDanmakuState: MutableState<PlayerDanmakuState>,
    danmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSourceSettings: DanmakuSourceSettings,
) {
    // force is passed as true, as a manual search always is; loadSelectedDanmaku leaves it
    // unset. Both the mutable state and the read-only prevState reach the callee.
    scope.searchDanmakuCandidates(
        payload = payload,
        fallbackDanmakuApiBase = danmakuBaseUrl,
        force = true,
        zhTw = false,
        danmakuState = currentDanmakuState,
        latestDanmakuState = danmakuState,
        danmakuRepository = danmakuRepository,
        danmakuSettings = danmakuSourceSettings,
    )
}
