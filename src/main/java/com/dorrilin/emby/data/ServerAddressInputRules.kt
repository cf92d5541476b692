/*
 * Splits free-form server address text into scheme, host, port and path, falling back on the
 * values already in the form. parseServerAddressInput normalizes the current values first. Blank
 * input yields an empty host, and text with no scheme, slash, query, fragment or port is kept
 * whole as the host. Other input is parsed with OkHttp. The port depends on whether the input
 * named a port or a scheme, and on whether the current port is missing, invalid or one of the
 * recommended defaults. normalizeLanServerDraftAddress runs a stored draft through the same rules
 * and trims its other text fields.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.emby.EmbyUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun parseServerAddressInput(
    raw: String,
    currentScheme: String,
    currentPort: String,
    currentPath: String,
): ParsedServerAddressInput {
    val normalizedCurrentScheme = normalizeInputScheme(currentScheme)
    // The raw input stands in as the host here, so an invalid current port such as "0" becomes the
    // default for the typed text and scheme.
    val currentNormalizedPort = normalizeInputPort(currentPort, normalizedCurrentScheme, raw)
    val currentNormalizedPath = ServerConfigTransfer.normalizePath(currentPath)
    val trimmedRaw = raw.trim()
    if (trimmedRaw.isBlank()) {
        return ParsedServerAddressInput(
            scheme = normalizedCurrentScheme,
            host = "",
            port = currentNormalizedPort,
            path = currentNormalizedPath,
        )
    }

    if (!needsStructuredServerAddressParse(trimmedRaw)) {
        return ParsedServerAddressInput(
            scheme = normalizedCurrentScheme,
            host = trimmedRaw,
            port = if (shouldAutoFillMissingPort(currentPort)) {
                defaultPortForServerAddress(trimmedRaw, normalizedCurrentScheme)
            } else {
                currentNormalizedPort
            },
            path = currentNormalizedPath,
        )
    }

    val parsedHttpUrl = if (hasExplicitHttpScheme(trimmedRaw)) {
        trimmedRaw
    } else {
        "http://$trimmedRaw"
    }.toHttpUrlOrNull()
    if (parsedHttpUrl != null) {
        val host = parsedHttpUrl.host.trim()
        if (host.isNotBlank()) {
            val explicitScheme = hasExplicitHttpScheme(trimmedRaw)
            val explicitPort = hasExplicitPort(trimmedRaw)
            val parsedScheme = if (explicitScheme) {
                normalizeInputScheme(parsedHttpUrl.scheme)
            } else {
                normalizedCurrentScheme
            }
            val port = when {
                explicitPort -> parsedHttpUrl.port.toString()
                explicitScheme && shouldAutoApplyRecommendedPortForExplicitScheme(currentPort) ->
                    defaultPortForServerAddress(host, parsedScheme)
                !explicitScheme && shouldAutoFillMissingPort(currentPort) ->
                    defaultPortForServerAddress(host, parsedScheme)
                else -> currentNormalizedPort
            }
            return ParsedServerAddressInput(
                scheme = parsedScheme,
                host = host,
                port = port,
                path = ServerConfigTransfer.normalizePath(parsedHttpUrl.encodedPath),
            )
        }
    }

    // Reached when OkHttp rejects the text or finds no host; the raw text is kept as the host with
    // the current values.
    return ParsedServerAddressInput(
        scheme = normalizedCurrentScheme,
        host = trimmedRaw,
        port = currentNormalizedPort,
        path = currentNormalizedPath,
    )
}

internal fun normalizeLanServerDraftAddress(draft: LanServerDraft): LanServerDraft {
    val parsed = parseServerAddressInput(
        raw = draft.host,
        currentScheme = draft.scheme,
        currentPort = draft.port.toString(),
        currentPath = draft.path,
    )
    return draft.copy(
        displayName = draft.displayName?.trim()?.ifBlank { null },
        scheme = parsed.scheme,
        host = parsed.host,
        port = parsed.port.toIntOrNull()?.coerceIn(1, 65535)
            ?: defaultPortForServerAddress(parsed.host, parsed.scheme).toInt(),
        path = parsed.path,
        overrideIp = draft.overrideIp?.trim()?.ifBlank { null },
        username = draft.username?.trim()?.ifBlank { null },
        iconCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(draft.iconCatalogUrl),
        iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(draft.iconKey),
    )
}

internal fun defaultPortForServerAddress(
    host: String,
    scheme: String,
): String {
    val normalizedScheme = normalizeInputScheme(scheme)
    // Brackets around an IPv6 literal are removed so the address check sees the bare address.
    val lowercaseHost = host.trim().removePrefix("[").removeSuffix("]")
    if (lowercaseHost.isBlank()) {
        return if (normalizedScheme == "https") "8920" else "8096"
    }

    val looksLikeIp = EmbyUrl.isProbablyIpAddress(lowercaseHost)
    // IP addresses get 8096 or 8920, and host names get the standard 80 or 443.
    return when {
        looksLikeIp && normalizedScheme == "https" -> "8920"
        looksLikeIp -> "8096"
        normalizedScheme == "https" -> "443"
        else -> "80"
    }
}

private fun normalizeInputScheme(raw: String): String {
    return if (raw.equals("https", ignoreCase = true)) "https" else "http"
}

private fun normalizeInputPort(
    raw: String,
    scheme: String,
    host: String,
): String {
    // Returns early only for an integer in 1..65535.
    raw.trim().toIntOrNull()
        ?.takeIf { it in 1..65535 }
        ?.let { return it.toString() }
    return defaultPortForServerAddress(host = host, scheme = scheme)
}

private fun shouldAutoApplyRecommendedPortForExplicitScheme(currentPort: String): Boolean {
    return shouldAutoFillMissingPort(currentPort) || isAutoManagedPort(currentPort)
}

private fun shouldAutoFillMissingPort(currentPort: String): Boolean {
    val port = currentPort.trim()
    // Non-numeric or out-of-range text counts as missing, so "abc" or "70000" gives true.
    return port.isBlank() || port.toIntOrNull()?.let { it !in 1..65535 } ?: true
}

/**
 * These are exactly the values defaultPortForServerAddress can return, so such a port can be
 * swapped when the scheme changes.
 */
private fun isAutoManagedPort(raw: String): Boolean {
    val port = raw.trim()
    return port.isBlank() ||
        port == "80" ||
        port == "443" ||
        port == "8096" ||
        port == "8920"
}

private fun needsStructuredServerAddressParse(raw: String): Boolean {
    return hasExplicitHttpScheme(raw) || raw.contains('/') || raw.contains('?') || raw.contains('#') || hasExplicitPort(raw)
}

private fun hasExplicitHttpScheme(raw: String): Boolean {
    return raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)
}

private fun hasExplicitPort(raw: String): Boolean {
    val authority = extractAuthority(raw)
    if (authority.isBlank()) return false
    // Bracketed IPv6 literal: the port follows "]:"
    if (authority.startsWith("[")) {
        val end = authority.indexOf(']')
        // Requires "]:" followed by at least one character after the bracket.
        if (end < 0 || end + 2 >= authority.length || authority[end + 1] != ':') return false
        return authority.substring(end + 2).all { it.isDigit() }
    }
    val firstColon = authority.indexOf(':')
    val lastColon = authority.lastIndexOf(':')
    // Several colons without brackets are read as a bare IPv6 address, so no port is assumed.
    if (firstColon < 0 || firstColon != lastColon) return false
    return authority.substringAfterLast(':').let { it.isNotEmpty() && it.all { c -> c.isDigit() } }
}

private fun extractAuthority(raw: String): String {
    // Without "://" the whole string is used, and the authority ends at the first '/', '?' or '#'.
    return raw
        .substringAfter("://", raw)
        .takeWhile { it != '/' && it != '?' && it != '#' }
}
