/*
 * Performs the teardown that precedes changing the playing item. It logs the switch, shows
 * Loading, clears the error and players, and only then stores the new item id.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.delay

internal suspend fun switchPlayingItem(
    targetItemId: String,
    rt: PlayerRuntimeState,
    playingItemId: MutableState<String>,
    engine: MutableState<PlayerEngine>,
    uiState: MutableState<UiState<PlaybackPayload>>,
) {
    AppLog.i(
        "Player",
        "切换播放项: from=${getPlayingItemId(playingItemId)} to=$targetItemId engine=${getEngine(engine)}",
    )
    setUiState(uiState, UiState.Loading)
    rt.clearPlayerError()
    rt.stopAndClearPlayers()
    // Under VLC the id change waits 900 ms after the players stop, while other engines switch at
    // once. Cancelling the coroutine during the delay leaves the id unchanged.
    if (getEngine(engine) == PlayerEngine.VLC) {
        // VLC 引擎下先等待一段时间，再切换到目标播放项。
        delay(900L)
    }
    setPlayingItemId(playingItemId, targetItemId)
}
