/*
 * Tears down an ExoPlayer when its Compose effect is disposed. It notifies the latest player
 * callback with null, detaches both listeners, pauses, and unbinds the PlayerView. Unless the
 * device is flagged as legacy Amlogic, it also clears the surface and media items, and in every
 * case it finally releases the player. Each risky call is wrapped in runCatching so teardown
 * always reaches release.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.dorrilin.emby.diag.AppLog

internal class ExoPlayerPaneDisposeEffect(
    private val onPlayerChangedLatest: State<(Player?) -> Unit>,
    private val player: ExoPlayer,
    private val listener: ExoPlayerPaneListener,
    private val analyticsListener: ExoPlayerPaneAnalyticsListener,
    private val disposableEffectScope: DisposableEffectScope,
    private val legacyAmlogicDevice: Boolean,
    private val boundPlayerViewDelegate: MutableState<PlayerView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Consumers are told first, so they stop using the player before it is released.
        onPlayerChangedLatest.value.invoke(null)
        player.removeListener(listener)
        player.removeAnalyticsListener(analyticsListener)
        runCatching { player.pause() }
        runCatching { boundPlayerViewDelegate.value?.player = null }
        // On legacy Amlogic devices the video surface stays attached and the media items are kept,
        // but the player is still released.
        if (!legacyAmlogicDevice) {
            runCatching { player.clearVideoSurface() }
        } else {
            AppLog.i("EXO", "dispose: skip clearVideoSurface reason=legacy-amlogic")
        }
        if (!legacyAmlogicDevice) {
            runCatching { player.clearMediaItems() }
        }
        // Release comes last; the player cannot be used afterwards.
        runCatching { player.release() }
    }
}
