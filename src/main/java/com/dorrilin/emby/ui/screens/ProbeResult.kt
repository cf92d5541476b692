/*
 * Result of probing a server: reachability, optional server name and message.
 */
package com.dorrilin.emby.ui.screens

data class ProbeResult(
    val reachable: Boolean,
    val serverName: String?,
    val message: String?
)
