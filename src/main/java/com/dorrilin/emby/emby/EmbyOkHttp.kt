/*
 * Builds the OkHttp client for one Emby server and decides how that server's override IP is used.
 * create layers a disk cache and the Emby header interceptor, then adds a SOCKS5 proxy if one is
 * configured. It then asks resolveEmbyHostOverrideStrategy which mechanism to use. One is a custom
 * DNS that maps only the server's host to the IP. The other is an interceptor that swaps the URL
 * host for the IP and keeps the name in the Host header. Without a parseable base URL or a
 * non-blank override IP, neither is installed.
 */
package com.dorrilin.emby.emby

import com.dorrilin.emby.data.Socks5ProxyConfig
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.diag.AppLog
import java.io.File
import java.net.InetAddress
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

object EmbyOkHttp {
    /**
     * The client for one server and session: the Emby headers, the HTTP cache, the SOCKS5 proxy
     * and the server's override IP, applied as resolveEmbyHostOverrideStrategy decides.
     */
    fun create(
        server: StoredServer,
        deviceId: String,
        session: StoredSession?,
        cacheDir: File,
        cacheBytes: Long,
        socks5Proxy: Socks5ProxyConfig?,
    ): OkHttpClient {
        // Application interceptors run in the order added, so the header interceptor runs before
        // the host-rewrite interceptor added further down.
        val builder = OkHttpClient.Builder()
            .cache(Cache(cacheDir, cacheBytes))
            .addInterceptor(
                EmbyHeadersInterceptor(
                    EmbyClientIdentity.deviceInfo(deviceId),
                    session?.userId,
                    session?.accessToken,
                )
            )
        if (socks5Proxy != null) {
            Socks5ProxyAuthenticator.register(socks5Proxy)
            builder.proxy(socks5Proxy.proxy)
        }
        // An unparseable base URL yields the client with no override handling.
        val baseUrl = EmbyUrl.normalizeServerBaseUrl(server.baseUrl) ?: return builder.build()
        val strategy = resolveEmbyHostOverrideStrategy(baseUrl, server.overrideIp, socks5Proxy)
        // A skipped override still returns a non-null IP here, so the code goes on; both flags are
        // false in that case, and only the warning below takes effect.
        val overrideIp = strategy.overrideIp ?: return builder.build()
        val originHost = baseUrl.host
        // Set only for an IP origin host or HTTPS over SOCKS5.
        if (strategy.ignoredReason != null) {
            AppLog.w("EmbyOkHttp", "override ip ignored: ${strategy.ignoredReason}")
        }
        if (strategy.useDnsOverride) {
            // Only the server's own host resolves to the override; every other host uses DNS.
            builder.dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname.equals(originHost, ignoreCase = true)) {
                        // A literal IP is parsed by getByName without a network lookup.
                        listOf(InetAddress.getByName(overrideIp))
                    } else {
                        Dns.SYSTEM.lookup(hostname)
                    }
            })
        }
        if (strategy.rewriteHostThroughProxy) {
            // The proxy resolves host names itself, so the URL is pointed at the IP and the
            // original name travels in the Host header.
            builder.addInterceptor { chain ->
                val request = chain.request()
                val url = request.url
                // Requests to any other host pass through untouched.
                if (!url.host.equals(originHost, ignoreCase = true)) {
                    chain.proceed(request)
                } else {
                    val hostHeader = if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
                    chain.proceed(
                        request.newBuilder()
                            .url(url.newBuilder().host(overrideIp).build())
                            .header("Host", hostHeader)
                            .build()
                    )
                }
            }
        }
        return builder.build()
    }
}

/**
 * Checks cases in order: no or blank IP gives no override; an origin that is already an IP skips
 * it; no proxy uses DNS; a proxy with HTTPS skips it; a proxy with plain HTTP rewrites the host.
 */
fun resolveEmbyHostOverrideStrategy(
    baseUrl: HttpUrl,
    overrideIp: String?,
    socks5Proxy: Socks5ProxyConfig?,
): EmbyHostOverrideStrategy {
    val normalizedOverride = overrideIp?.trim()?.takeIf { it.isNotBlank() }
        ?: return EmbyHostOverrideStrategy(
            overrideIp = null,
            useDnsOverride = false,
            rewriteHostThroughProxy = false,
        )

    // The IP is still returned with a reason, so create can log why it was skipped.
    if (EmbyUrl.isProbablyIpAddress(baseUrl.host)) {
        return EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = false,
            rewriteHostThroughProxy = false,
            ignoredReason = "origin_host_is_ip",
        )
    }

    // Without a proxy, OkHttp resolves names through the client's Dns, so the DNS override is
    // enough.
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
        EmbyHostOverrideStrategy(
            overrideIp = normalizedOverride,
            useDnsOverride = false,
            rewriteHostThroughProxy = true,
        )
    }
}
