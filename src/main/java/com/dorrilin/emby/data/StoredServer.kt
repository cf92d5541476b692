package com.dorrilin.emby.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A single saved Emby server.
 */
@Serializable
data class StoredServer(
    val id: String = UUID.randomUUID().toString(),
    /** Base URL of the server. */
    val baseUrl: String,
    /**
     * Optional fixed IP to reach this server at instead of resolving [baseUrl] via DNS.
     * Null = normal DNS behavior.
     */
    val overrideIp: String? = null,
    val name: String? = null,
    /** Optional icon key for this server. */
    val iconKey: String? = null,
    /** When true, this server uses DIRECT even if a global SOCKS5 proxy is configured. */
    val bypassSocks5Proxy: Boolean = false,
)
