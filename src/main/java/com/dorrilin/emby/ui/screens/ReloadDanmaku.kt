/*
 * Reloads danmaku for an episode candidate through loadDanmakuCandidate on the given BoxScope,
 * passing the same state, repository and settings as loadSelectedDanmaku. Only the log message and
 * the zhTw flag differ between the two.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.data.DanmakuSourceSettings
import okhttp3.HttpUrl

internal suspend fun ReloadDanmaku(
    candidate: DanmakuEpisodeCandidate,
    danmakuState: State<PlayerDanmakuState>,
    danmakuBaseUrl: HttpUrl?,
    scope: BoxScope,
    currentDanmakuState: MutableState<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSourceSettings: DanmakuSourceSettings,
) {
    // The snapshot is taken once, so the candidate list below is fixed before the suspending load
    // starts.
    val snapshot = danmakuState.value
    // With no selectable candidates, the list falls back to just this candidate, so the callee
    // always gets at least one.
    val candidates = snapshot.selectableCandidates.ifEmpty { listOf(candidate) }
    // zhTw is passed as true here, while loadSelectedDanmaku leaves it at the callee's
    // default.
    scope.loadDanmakuCandidate(
        episode = candidate,
        candidates = candidates,
        fallbackDanmakuApiBase = danmakuBaseUrl,
        zhTw = true,
        message = "重新加载弹幕",
        danmakuState = currentDanmakuState,
        latestDanmakuState = danmakuState,
        danmakuRepository = danmakuRepository,
        danmakuSettings = danmakuSourceSettings,
    )
}
