package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults, and lastUpdated then takes the wall-clock time of
 * construction or decoding.
 */
@Serializable
data class RemoteConsoleState(
    val route: String = "servers",
    val routeLabel: String = "服务器",
    val playerActive: Boolean = false,
    val mediaTitle: String? = null,
    val isPlaying: Boolean = false,
    val controlsVisible: Boolean = false,
    val overlayVisible: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val progressPercent: Int = 0,
    val errorMessage: String? = null,
    val lastCommand: String? = null,
    val lastUpdated: Long = System.currentTimeMillis()
)
