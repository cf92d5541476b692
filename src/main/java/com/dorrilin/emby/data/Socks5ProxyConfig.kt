/*
 * Derives the SOCKS5 proxy from app settings: the global config is null when disabled or the host
 * is blank, a server flagged to bypass gets none, and the fingerprint string encodes the active
 * config.
 */
package com.dorrilin.emby.data

import java.net.InetSocketAddress
import java.net.Proxy

data class Socks5ProxyConfig(
    val host: String,
    val port: Int,
    val username: String? = null,
    val password: String? = null,
) {
    val proxy: Proxy
        get() = Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port))

    /**
     * Null credentials become empty, so a null and an empty username yield the same string.
     */
    fun fingerprint(): String {
        return listOf(
            host,
            port.toString(),
            username.orEmpty(),
            password.orEmpty(),
        ).joinToString("|")
    }
}

fun AppSettings.globalSocks5ProxyOrNull(): Socks5ProxyConfig? {
    if (!socks5Enabled) return null
    val host = socks5Host.trim()
    if (host.isBlank()) return null
    // Out-of-range ports are clamped, so 0 becomes 1 and 70000 becomes 65535.
    val safePort = socks5Port.coerceIn(1, 65535)
    return Socks5ProxyConfig(
        host = host,
        port = safePort,
        username = socks5Username?.trim().takeIf { !it.isNullOrBlank() },
        password = socks5Password?.takeIf { it.isNotEmpty() },
    )
}

fun AppSettings.effectiveSocks5ProxyOrNull(server: StoredServer?): Socks5ProxyConfig? {
    if (server?.bypassSocks5Proxy == true) return null
    return globalSocks5ProxyOrNull()
}

fun AppSettings.socks5ProxyFingerprint(): String {
    // Prefixing "on|" keeps any enabled config distinct from "off".
    return globalSocks5ProxyOrNull()?.fingerprint()?.let { "on|$it" } ?: "off"
}
