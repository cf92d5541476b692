package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.danmaku.buildDanmakuSearchQuery
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl

// Player playback helpers: seeking to an absolute position,
// and the loading of danmaku (comment) candidates and their comments.
private fun seekToAbs(
    controls: PlayerChromeState,
    runtimeState: PlayerRuntimeState,
    renderer: PlayerEngine,
    payload: PlaybackPayload,
    scope: CoroutineScope,
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    trackState: PlayerTrackSelectionState,
    targetMs: Long,
    showControls: Boolean = true
) {
    if (showControls) controls.touchControls()
    // Clamp against the duration the current renderer reports, with the item's runTimeTicks passed
    // along for it to use.
    val safe = targetMs.clampSeekTargetMs(runtimeState.durationMs(renderer, payload.runTimeTicks))
    // The seek is marked before the player lookup, so it stays marked even if no player is
    // attached and the function returns early.
    runtimeState.markSeekIssued(renderer)
    when (renderer) {
        PlayerEngine.EXO -> {
            val player = runtimeState.exoPlayer ?: return
            runtimeState.updatePositionForSeek(renderer, safe)
            player.seekTo(safe)
        }
        PlayerEngine.VLC -> {
            val player = runtimeState.vlcPlayer ?: return
            // Only VLC arms an interactive pending seek, and it does so before the reported
            // position is moved to the target.
            runtimeState.armInteractivePendingSeek(safe)
            runtimeState.updatePositionForSeek(renderer, safe)
            player.seekTo(safe)
        }
    }
    // Every completed seek sends a TimeUpdate progress report. A missing player skips it through
    // the early return.
    reportProgressAsync(scope, api, reportContext, trackState, runtimeState, renderer, payload, ProgressEvent.TimeUpdate)
}
private fun readDanmakuState(state: MutableState<PlayerDanmakuState>): PlayerDanmakuState = state.value
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readOffset(state: MutableState<Int>): Int = state.value
private fun writeOffset(state: MutableState<Int>, value: Int) {
    state.value = value
}
suspend fun BoxScope.loadDanmakuCandidate(
    fallbackDanmakuApiBase: HttpUrl?,
    danmakuState: MutableState<PlayerDanmakuState>,
    latestDanmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSettings: DanmakuSourceSettings,
    episode: DanmakuEpisodeCandidate,
    candidates: List<DanmakuEpisodeCandidate>,
    message: String,
    zhTw: Boolean = false
) {
    val baseUrl = fallbackDanmakuApiBase
    if (baseUrl == null) {
        // A fresh state replaces everything, including any earlier candidates and comments.
        setDanmakuState(danmakuState, PlayerDanmakuState(
            message = "弹幕源地址无效",
            errorMessage = "请在设置中检查接口地址"
        ))
        return
    }
    // Copies the latest state so unrelated fields survive. Comments are cleared so the previous
    // episode's danmaku are not shown while loading.
    setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
        loading = true,
        message = message,
        errorMessage = null,
        matchedEpisode = episode,
        candidates = candidates,
        comments = emptyList(),
        shiftMs = episode.shiftMs
    ))
    runCatching {
        danmakuRepository.loadComments(
            baseUrl = baseUrl,
            episodeId = episode.episodeId,
            withRelated = danmakuSettings.withRelated,
            chConvert = danmakuSettings.chConvert,
        )
    }.onSuccess { loadedComments ->
        setDanmakuState(danmakuState, PlayerDanmakuState(
            loading = false,
            message = if (loadedComments.isEmpty()) "当前匹配没有弹幕" else "已加载 ${loadedComments.size} 条",
            matchedEpisode = episode,
            candidates = candidates,
            comments = loadedComments,
            shiftMs = episode.shiftMs
        ))
    }.onFailure { loadError ->
        loadError.rethrowIfCancellation()
        // Only non-cancellation failures reach here. Cancellation is rethrown rather than shown as
        // an error. The state is rebuilt, not copied, so comments fall back to the default.
        setDanmakuState(danmakuState, PlayerDanmakuState(
            loading = false,
            message = "弹幕加载失败",
            errorMessage = loadError.message ?: "未知错误",
            matchedEpisode = episode,
            candidates = candidates,
            shiftMs = episode.shiftMs
        ))
    }
}
private suspend fun BoxScope.searchDanmakuCandidates(
    fallbackDanmakuApiBase: HttpUrl?,
    payload: PlaybackPayload,
    danmakuState: MutableState<PlayerDanmakuState>,
    latestDanmakuState: State<PlayerDanmakuState>,
    danmakuRepository: DanmakuRepository,
    danmakuSettings: DanmakuSourceSettings,
    force: Boolean,
    zhTw: Boolean
): Boolean {
    val baseUrl = fallbackDanmakuApiBase
    if (baseUrl == null) {
        setDanmakuState(danmakuState, PlayerDanmakuState(
            message = "弹幕源地址无效",
            errorMessage = "请在设置中检查接口地址"
        ))
        return false
    }
    val query = buildDanmakuSearchQuery(
        seriesName = payload.seriesName,
        itemName = payload.itemName,
        episodeNumber = payload.indexNumber
    )
    // Without a query, the current candidates and comments are kept and only the messages change.
    if (query == null) {
        setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
            loading = false,
            message = "缺少搜索信息",
            errorMessage = "当前条目没有足够的标题信息"
        ))
        return false
    }
    setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
        loading = true,
        message = if (force) "搜索弹幕候选中" else "自动搜索弹幕候选",
        errorMessage = null
    ))
    val searchResult = runCatching {
        danmakuRepository.searchEpisodes(baseUrl, query)
    }
    // The returns inside these lambdas leave searchDanmakuCandidates itself, so each branch
    // decides the result.
    searchResult.onSuccess { matches ->
        if (matches.isEmpty()) {
            setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
                loading = false,
                message = "未找到弹幕候选",
                errorMessage = null,
                candidates = emptyList()
            ))
            return false
        }
        // A single match is loaded at once. Several matches are only listed for the user to choose
        // from.
        if (matches.size == 1) {
            loadDanmakuCandidate(baseUrl, danmakuState, latestDanmakuState, danmakuRepository, danmakuSettings, matches.single(), matches, "加载搜索结果", zhTw)
        } else {
            setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
                loading = false,
                message = "找到 ${matches.size} 个候选",
                errorMessage = null,
                candidates = matches
            ))
        }
        // True means matches were found, even if loading the single match then failed.
        return true
    }.onFailure { searchError ->
        searchError.rethrowIfCancellation()
        setDanmakuState(danmakuState, danmakuStateOf(latestDanmakuState).copy(
            loading = false,
            message = "弹幕搜索失败",
            errorMessage = searchError.message ?: "未知错误"
        ))
        return false
    }
    return false
}
