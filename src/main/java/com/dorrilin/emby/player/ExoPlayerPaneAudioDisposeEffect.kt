/*
 * When the Compose effect is disposed, clears the three audio-bridge state holders and then shuts
 * down the captured bridge runtime's media player and LibVLC instance.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class ExoPlayerPaneAudioDisposeEffect(
    private val disposableEffectScope: DisposableEffectScope,
    private val audioBridgeRuntimeDelegate: MutableState<ExoAudioBridgeRuntime?>,
    private val audioBridgeStartedAtMsDelegate: MutableState<Long?>,
    private val audioBridgeSawPlayingDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The runtime is read before it is cleared so it can still be released.
        val runtime = audioBridgeRuntimeDelegate.value
        audioBridgeRuntimeDelegate.value = null
        audioBridgeStartedAtMsDelegate.value = null
        audioBridgeSawPlayingDelegate.value = false

        if (runtime != null) {
            // Each step is wrapped in runCatching so one failure does not skip the rest; the
            // listener is removed first and the library is released last.
            runCatching { runtime.mediaPlayer.setEventListener(null) }
            runCatching { runtime.mediaPlayer.stop() }
            runCatching { runtime.mediaPlayer.release() }
            runCatching { runtime.libVlc.release() }
        }
    }
}
