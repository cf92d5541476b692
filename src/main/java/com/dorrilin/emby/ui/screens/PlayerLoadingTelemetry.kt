package com.dorrilin.emby.ui.screens

/**
 * Loading state of the player.
 *
 * @param phase current loading phase, or [PlayerLoadingPhase.IDLE] when not loading.
 * @param speedBytesPerSecond download throughput in bytes per second. Defaults to 0.
 * @param bufferedMs buffered duration in milliseconds. Defaults to 0.
 */
data class PlayerLoadingTelemetry(
    val phase: PlayerLoadingPhase = PlayerLoadingPhase.IDLE,
    val speedBytesPerSecond: Long = 0L,
    val bufferedMs: Long = 0L
) {
    /**
     * Only the phase decides this, so zero speed or buffer still reads as active outside IDLE.
     */
    val isActive: Boolean get() = phase != PlayerLoadingPhase.IDLE
}
