/*
 * Converts server entries to and from JSON for export and import. It also splits a stored server's
 * base URL into editable draft fields and rebuilds a URL from such fields. Export maps each
 * StoredServer to a ServerConfigItem inside a ServerConfigBundle. Import tries three JSON shapes,
 * normalizes each entry's URL, name, override IP and icon key, and drops duplicates. The public
 * path and IP helpers apply the same normalization rules to single values.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.emby.EmbyUrl
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerConfigTransfer {
    fun exportServersJson(
        json: Json,
        servers: List<StoredServer>,
    ): String {
        // The icon key is written to both icon and iconKey; import reads iconKey first and falls
        // back to icon.
        val bundle = ServerConfigBundle(
            servers = servers.map { server ->
                ServerConfigItem(
                    name = server.name,
                    baseUrl = server.baseUrl,
                    overrideIp = server.overrideIp,
                    icon = server.iconKey,
                    iconKey = server.iconKey,
                    bypassProxy = server.bypassSocks5Proxy,
                )
            },
        )
        return json.encodeToString(ServerConfigBundle.serializer(), bundle)
    }

    // Accepts an export bundle, a full settings backup, or a bare server list, in that order.
    fun importServers(
        json: Json,
        raw: String,
    ): List<StoredServer> {
        val normalized = raw.trim()
        if (normalized.isBlank()) return emptyList()

        // Each shape is decoded inside runCatching, so both a parse failure and a shape that
        // yields no valid server fall through to the next attempt. Items whose base URL does not
        // normalize are dropped.
        val bundleServers = runCatching {
            json.decodeFromString(ServerConfigBundle.serializer(), normalized)
                .servers.mapNotNull { item ->
                    val baseUrl = EmbyUrl.normalizeServerBaseUrl(item.baseUrl)
                        ?.toString()
                        ?: return@mapNotNull null
                    StoredServer(
                        baseUrl = baseUrl,
                        overrideIp = item.overrideIp?.trim()?.takeIf { it.isNotBlank() },
                        name = item.name?.trim()?.takeIf { it.isNotBlank() },
                        iconKey = normalizeIconKey(item.iconKey ?: item.icon),
                        bypassSocks5Proxy = item.bypassProxy,
                    )
                }
        }.getOrNull().orEmpty()
        if (bundleServers.isNotEmpty()) {
            return dedupeServers(bundleServers)
        }

        val settingsServers = runCatching {
            json.decodeFromString(AppSettings.serializer(), normalized)
                .servers
                .mapNotNull(::normalizeServer)
        }.getOrNull().orEmpty()
        if (settingsServers.isNotEmpty()) {
            return dedupeServers(settingsServers)
        }

        val serverList = runCatching {
            json.decodeFromString(ListSerializerCompat.storedServer, normalized)
                .mapNotNull(::normalizeServer)
        }.getOrNull().orEmpty()
        if (serverList.isNotEmpty()) {
            return dedupeServers(serverList)
        }

        return emptyList()
    }

    fun parseDraftFromServer(
        server: StoredServer,
        iconCatalogUrl: String? = null,
    ): LanServerDraft {
        // An unparsable base URL leaves scheme http, an empty host, port 80 and path /emby. A
        // parsed HttpUrl always carries a port, so the 443/80 fallback only applies when parsing
        // fails.
        val parsed = server.baseUrl.toHttpUrlOrNull()
        val safeName = server.name
        val scheme = parsed?.scheme ?: "http"
        val host = parsed?.host.orEmpty()
        val port = parsed?.port ?: if (scheme == "https") 443 else 80
        val path = normalizePath(parsed?.encodedPath ?: "/emby")

        return LanServerDraft(
            displayName = safeName,
            scheme = scheme,
            host = host,
            port = port,
            path = path,
            overrideIp = server.overrideIp,
            iconCatalogUrl = normalizeIconCatalogUrl(iconCatalogUrl),
            iconKey = normalizeIconKey(server.iconKey),
            bypassProxy = server.bypassSocks5Proxy,
        )
    }

    fun buildBaseUrlOrNull(
        scheme: String,
        host: String,
        port: String,
        path: String,
    ): HttpUrl? {
        val safeScheme = scheme.trim().lowercase()
        if (safeScheme != "http" && safeScheme != "https") return null

        val safeHost = host.trim()
        if (safeHost.isBlank()) return null

        val safePort = port.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return runCatching {
            HttpUrl.Builder()
                .scheme(safeScheme)
                .host(safeHost)
                .port(safePort)
                .encodedPath(normalizePath(path))
                .build()
        }.getOrNull()
    }

    /**
     * Adds a leading slash, strips trailing slashes and falls back to /emby: " emby/ " becomes
     * "/emby", and "/" trims to empty and so also becomes "/emby".
     */
    fun normalizePath(path: String): String {
        val trimmed = path.trim()
        val step1 = if (trimmed.isBlank()) "/emby" else trimmed.let {
            if (it.startsWith("/")) it else "/$it"
        }
        val normalized = step1.trimEnd('/')
        return normalized.ifBlank { "/emby" }
    }

    /**
     * Square brackets around an IPv6 literal are removed first, and IPv4 is tried before IPv6;
     * hostnames and invalid addresses give null.
     */
    fun normalizeOverrideIpOrNull(raw: String): String? {
        val candidate = raw.trim().removePrefix("[").removeSuffix("]")
        if (candidate.isBlank()) return null
        return normalizeIpv4LiteralOrNull(candidate) ?: normalizeIpv6LiteralOrNull(candidate)
    }

    /**
     * Applies the same URL rejection and blank trimming as the bundle path; all other fields of
     * the copy come from the input.
     */
    private fun normalizeServer(server: StoredServer): StoredServer? {
        val baseUrl = EmbyUrl.normalizeServerBaseUrl(server.baseUrl)?.toString() ?: return null
        return server.copy(
            baseUrl = baseUrl,
            name = server.name?.trim()?.takeIf { it.isNotBlank() },
            overrideIp = server.overrideIp?.trim()?.takeIf { it.isNotBlank() },
            iconKey = normalizeIconKey(server.iconKey),
            bypassSocks5Proxy = server.bypassSocks5Proxy,
        )
    }

    /**
     * Keeps the first server for each case-insensitive pair of base URL and override IP, in input
     * order. A null override IP keys the same as an empty one, so two entries for one URL, one
     * with null and one with "", collide.
     */
    private fun dedupeServers(servers: List<StoredServer>): List<StoredServer> {
        val seen = LinkedHashSet<String>()
        val output = ArrayList<StoredServer>(servers.size)
        servers.forEach { server ->
            val key = "${server.baseUrl.lowercase()}|${(server.overrideIp ?: "").lowercase()}"
            if (seen.add(key)) {
                output += server
            }
        }
        return output
    }

    private fun normalizeIconCatalogUrl(raw: String?): String? {
        return ServerIconCatalogRepository.normalizeCatalogUrlOrNull(raw)
    }

    private fun normalizeIconKey(raw: String?): String? {
        return ServerIconCatalogRepository.normalizeIconKeyOrUrl(raw)
    }

    private fun normalizeIpv4LiteralOrNull(value: String): String? {
        if (value.any { it != '.' && !it.isDigit() }) return null
        val parts = value.split('.')
        if (parts.size != 4) return null
        return parts.map { segment ->
            val parsed = segment.toIntOrNull() ?: return null
            if (segment.isBlank() || parsed !in 0..255) return null
            parsed.toString()
        }.joinToString(".")
    }

    /**
     * Only text containing a colon reaches InetAddress, and an exception or a non-IPv6 result
     * gives null. The scope suffix after '%' is cut and the text is lowercased, so "::1" comes
     * back in Java's full form "0:0:0:0:0:0:0:1".
     */
    private fun normalizeIpv6LiteralOrNull(value: String): String? {
        if (!value.contains(':')) return null
        val inetAddress = runCatching { InetAddress.getByName(value) }.getOrNull() as? Inet6Address
            ?: return null
        return inetAddress.hostAddress?.substringBefore('%')?.lowercase(Locale.US)?.takeIf { it.isNotBlank() }
    }
}
