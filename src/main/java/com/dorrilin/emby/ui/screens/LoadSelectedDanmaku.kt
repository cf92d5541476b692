/*
 * Loads danmaku for a chosen episode candidate by delegating to loadDanmakuCandidate on the given
 * BoxScope. It reads the danmaku state once for the selectable candidates, then hands the callee
 * both the mutable state it writes and the read-only state it reads back.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.data.DanmakuSourceSettings
import okhttp3.HttpUrl

internal suspend fun loadSelectedDanmaku(
    candidate: DanmakuEpisodeCandidate,
    danmakuState: State<PlayerDanmakuState>,
    danmakuBaseUrl: HttpUrl?,
    scope: BoxScope,
    currentDanmakuState: MutableState<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSourceSettings: DanmakuSourceSettings,
) {
    val snapshot = danmakuState.value
    // An empty selectable list becomes a one-item list holding the chosen candidate, so the callee
    // is never given an empty list.
    val candidates = snapshot.selectableCandidates.ifEmpty { listOf(candidate) }
    // zhTw is omitted, so the callee's default applies, unlike ReloadDanmaku and
    // SearchDanmaku.
    scope.loadDanmakuCandidate(
        episode = candidate,
        candidates = candidates,
        fallbackDanmakuApiBase = danmakuBaseUrl,
        message = "加载所选弹幕",
        danmakuState = currentDanmakuState,
        latestDanmakuState = danmakuState,
        danmakuRepository = danmakuRepository,
        danmakuSettings = danmakuSourceSettings,
    )
}
