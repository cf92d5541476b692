package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.data.DanmakuSourceSettings
import okhttp3.HttpUrl

private suspend fun SearchDanmaku(
    payload: PlaybackPayload,
    danmakuBaseUrl: HttpUrl?,
    scope: BoxScope,
    currentDanmakuState: MutableState<PlayerDanmakuState>,
    danmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSourceSettings: DanmakuSourceSettings,
) {
    // normalScreening is passed as true, matching ReloadDanmaku; loadSelectedDanmaku leaves it
    // unset. Both the mutable state and the read-only prevState reach the callee.
    searchDanmakuCandidates(
        payload = payload,
        danmakuBaseUrl = danmakuBaseUrl,
        normalScreening = true,
        scope = scope,
        state = currentDanmakuState,
        prevState = danmakuState,
        repository = danmakuRepository,
        settings = danmakuSourceSettings,
    )
}
