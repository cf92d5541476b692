/*
 * Adapts a libVLC MediaPlayer to VlcPlayerController. Each player call is wrapped so a failure is
 * swallowed: commands do nothing, and queries fall back to false or 0. Restore readiness comes
 * from the supplied provider.
 */
package com.dorrilin.emby.player

import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerControllerImpl(
    private val player: MediaPlayer,
    private val progressRestoreReadyProvider: () -> Boolean,
) : VlcPlayerController {
    override fun play() {
        runCatching { player.play() }
    }

    override fun pause() {
        runCatching { player.pause() }
    }

    /**
     * Stop only pauses a playing player and never calls the player's own stop, so a paused player
     * is left as it is.
     */
    override fun stop() {
        runCatching {
            if (player.isPlaying) {
                player.pause()
            }
        }
    }

    override fun seekTo(positionMs: Long) {
        // Negative targets are clamped, so -500 seeks to 0.
        val safePosition = positionMs.coerceAtLeast(0L)
        runCatching { player.setTime(safePosition) }
    }

    override fun isPlaying(): Boolean = runCatching { player.isPlaying }.getOrDefault(false)

    /**
     * A failed read and any negative value both come back as 0; duration is handled the same way.
     */
    override fun currentPositionMs(): Long = runCatching { player.time }.getOrDefault(0L).coerceAtLeast(0L)

    override fun durationMs(): Long = runCatching { player.length }.getOrDefault(0L).coerceAtLeast(0L)

    override fun isProgressRestoreReady(): Boolean = progressRestoreReadyProvider()
}
