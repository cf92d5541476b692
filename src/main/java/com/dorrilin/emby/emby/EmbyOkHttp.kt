package com.dorrilin.emby.emby

import com.dorrilin.emby.data.Socks5ProxyConfig

import okhttp3.HttpUrl

/**
 * Checks run in a fixed order: no override, IP origin, no proxy, then scheme. The first match
 * decides.
 */
fun resolveEmbyHostOverrideStrategy(
    baseUrl: HttpUrl,
    overrideIp: String?,
    socks5Proxy: Socks5ProxyConfig?,
): EmbyHostOverrideStrategy {
    // A null or whitespace-only override means none, and the returned overrideIp is null.
    val normalizedOverride = overrideIp?.trim()?.takeIf { it.isNotBlank() }
        ?: return EmbyHostOverrideStrategy(
            overrideIp = null,
            useDnsOverride = false,
            rewriteHostThroughProxy = false,
        )

    // The origin is already an address, so the override is kept for reporting but not applied.
    if (EmbyUrl.isProbablyIpAddress(baseUrl.host)) {
        return EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = false,
            rewriteHostThroughProxy = false,
            ignoredReason = "origin_host_is_ip",
        )
    }

    // Without a proxy, the override is applied through DNS. The URL keeps its hostname, so Host
    // and TLS stay correct.
    if (socks5Proxy == null) {
        return EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = true,
            rewriteHostThroughProxy = false,
        )
    }

    return if (baseUrl.isHttps) {
        // Rewriting the host to an IP through SOCKS5 would lose the hostname needed for SNI.
        EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = false,
            rewriteHostThroughProxy = false,
            ignoredReason = "https_over_socks5_requires_sni",
        )
    } else {
        // Plain HTTP has no SNI to lose, so the host itself can be swapped for the IP.
        EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = false,
            rewriteHostThroughProxy = true,
        )
    }
}
