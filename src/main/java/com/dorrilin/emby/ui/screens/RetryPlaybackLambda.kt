/*
 * Runs a manual playback retry for a given payload by refreshing the controls, dropping any
 * pending seek and the last player error, and switching the screen to Loading before reloading in
 * the given scope.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryPlaybackLambda(
    private val chromeState: PlayerChromeState,
    private val runtimeState: PlayerRuntimeState,
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<UiState<PlaybackPayload>>,
) : Function1<PlaybackPayload, Unit> {
    override fun invoke(payload: PlaybackPayload) {
        chromeState.touchControls()
        AppLog.w("Player", "手动重试")
        runtimeState.consumePendingSeek()
        runtimeState.clearPlayerError()
        // Loading is set synchronously before the coroutine starts, and the reload gets the same
        // state holder to update.
        stateDelegate.value = UiState.Loading
        scope.launch {
            loadPlaybackAgain(payload = payload, stateDelegate = stateDelegate)
        }
    }
}
