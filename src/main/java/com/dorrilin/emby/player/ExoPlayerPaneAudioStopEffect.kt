/*
 * Stops the audio bridge on effect disposal: it resets the runtime, start time and playing flag,
 * releases the VLC player and library, and logs the stop.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.dorrilin.emby.diag.AppLog

internal class ExoPlayerPaneAudioStopEffect(
    private val disposableEffectScope: DisposableEffectScope,
    private val audioBridgeRuntimeDelegate: MutableState<ExoAudioBridgeRuntime?>,
    private val audioBridgeStartedAtMsDelegate: MutableState<Long?>,
    private val audioBridgeSawPlayingDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The runtime is captured before the state is nulled, so observers see no bridge while
        // teardown proceeds.
        val runtime = audioBridgeRuntimeDelegate.value
        audioBridgeRuntimeDelegate.value = null
        audioBridgeStartedAtMsDelegate.value = null
        audioBridgeSawPlayingDelegate.value = false
        if (runtime != null) {
            runCatching { runtime.mediaPlayer.setEventListener(null) }
            runCatching { runtime.mediaPlayer.stop() }
            runCatching { runtime.mediaPlayer.release() }
            runCatching { runtime.libVlc.release() }
        }
        // The stop is logged even when no runtime was active.
        AppLog.i("EXO", "audioBridge stopped")
    }
}
