/*
 * Playback control contract with times in milliseconds and a readiness check for restoring saved
 * progress.
 */
package com.dorrilin.emby.player

interface VlcPlayerController {
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun isPlaying(): Boolean
    fun currentPositionMs(): Long
    fun durationMs(): Long
    fun isProgressRestoreReady(): Boolean
}
