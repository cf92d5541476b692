/*
 * When its Compose effect is disposed, this stops a media player and resets the buffering state,
 * but it leaves the player unreleased. It clears the progress-restore flag and the buffering
 * percent and active flag. If a buffering callback is set, it reports that buffering has ended. It
 * then drops everything queued on the main handler. After that it pauses the player, detaches its
 * views and removes its event listener.
 */
package com.dorrilin.emby.player

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.videolan.libvlc.MediaPlayer

class PlayerTeardownEffect(
    private val onBufferingChangedLatest: State<((Boolean) -> Unit)?>,
    private val mainHandler: Handler,
    private val scope: DisposableEffectScope,
    private val progressRestoreReady: MutableState<Boolean>,
    private val bufferingPercent: MutableState<Int?>,
    private val bufferingActive: MutableState<Boolean>,
    private val mediaPlayer: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        progressRestoreReady.value = false
        bufferingPercent.value = null
        bufferingActive.value = false
        // Safe call: when no buffering callback is set, nothing is notified.
        onBufferingChangedLatest.value?.invoke(false)
        // Passing null removes every pending callback and message on this handler, including ones
        // not posted by this player.
        mainHandler.removeCallbacksAndMessages(null)
        // Each teardown step is attempted independently; failures are ignored.
        runCatching {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
        }
        runCatching { mediaPlayer.detachViews() }
        runCatching { mediaPlayer.setEventListener(null) }
    }
}
