/*
 * Holds an immutable snapshot of the remote portal's state; the defaults describe a stopped portal
 * with no address, client contact or error.
 */
package com.dorrilin.emby.data

data class RemotePortalState(
    val running: Boolean = false,
    val localIp: String? = null,
    val landingUrl: String? = null,
    val status: String = "未开启",
    val lastClientAtMs: Long? = null,
    val error: String? = null,
)
