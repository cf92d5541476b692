/*
 * Turns user-typed server addresses into a base URL with a non-root path. It also gives a rough
 * test for IP-literal hosts.
 */
package com.dorrilin.emby.emby

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object EmbyUrl {
    fun normalizeServerBaseUrl(input: String): HttpUrl? {
        var candidate = input.trim()
        if (candidate.isBlank()) return null

        if (!candidate.startsWith("http://", ignoreCase = true) &&
            !candidate.startsWith("https://", ignoreCase = true)
        ) {
            // Input without a scheme is taken as plain http.
            candidate = "http://$candidate"
        }

        val parsed = candidate.toHttpUrlOrNull() ?: return null
        val path = parsed.encodedPath.trimEnd('/').ifBlank { "/" }
        if (path.isBlank() || path == "/") {
            return parsed.newBuilder().encodedPath("/emby").build()
        }

        if (path != parsed.encodedPath) {
            return parsed.newBuilder().encodedPath(path).build()
        }

        return parsed
    }

    fun isProbablyIpAddress(host: String): Boolean {
        val value = host.trim()
        if (value.contains(':')) return true
        if (value.isNotEmpty() && value.all { it.isDigit() || it == '.' }) return true
        return false
    }
}
