/*
 * When its Compose effect is disposed, this fully tears down a LibVLC media player and then
 * returns the LibVLC runtime to the pool. It first clears the progress-restore flag. It then
 * pauses the player, detaches its views, removes its listener and releases it. Each of those steps
 * is wrapped on its own so that an exception in one does not stop the next.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class PlayerReleaseEffect(
    private val scope: DisposableEffectScope,
    private val libVlc: LibVLC,
    private val progressRestoreReady: MutableState<Boolean>,
    private val mediaPlayer: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so any reader of this flag sees false before the player is touched.
        progressRestoreReady.value = false
        runCatching {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
        }
        runCatching { mediaPlayer.detachViews() }
        runCatching { mediaPlayer.setEventListener(null) }
        runCatching { mediaPlayer.release() }
        // This call is not wrapped in runCatching, so any exception it throws reaches the caller;
        // it runs only after the player release.
        VlcRuntimePool.release(libVlc)
    }
}
