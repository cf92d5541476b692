/*
 * Function object that launches a playing-item switch on the given scope. It ignores the item
 * already playing and keeps the latest switch job in shared state, so a later call can cancel it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PlayingItemSwitcher(
    private val scope: CoroutineScope,
    private val playingItemId: MutableState<String>,
    private val pendingItemSwitchJob: MutableState<Job?>,
    private val rt: PlayerRuntimeState,
    private val engine: MutableState<PlayerEngine>,
    private val uiState: MutableState<UiState<PlaybackPayload>>,
) : Function1<String, Unit> {
    override fun invoke(targetItemId: String) {
        // Re-selecting the current item does nothing, so no teardown and no Loading state occur.
        if (targetItemId == getPlayingItemId(playingItemId)) return
        // 连续点击只保留最后一个目标项，避免旧的异步拆除覆盖最新目标。
        getPendingItemSwitchJob(pendingItemSwitchJob)?.cancel()
        // Example: tapping A and then B cancels A's job. If A is still in its VLC delay, only B's
        // id gets set.
        setPendingItemSwitchJob(
            pendingItemSwitchJob,
            scope.launch {
                switchPlayingItem(targetItemId, rt, playingItemId, engine, uiState)
            },
        )
    }
}
