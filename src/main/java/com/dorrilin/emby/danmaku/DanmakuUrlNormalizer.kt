package com.dorrilin.emby.danmaku

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object DanmakuUrlNormalizer {
    fun trimAndValidate(input: String): String? {
        val trimmed = input.trim()
        // Blank input gives an empty string rather than null, so it is not rejected.
        if (trimmed.isBlank()) return ""
        return if (normalize(trimmed) == null) null else trimmed
    }

    fun normalize(input: String): HttpUrl? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return null

        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }

        val base = withScheme.toHttpUrlOrNull() ?: return null
        // Blank segments, such as the one a trailing slash leaves, are dropped.
        val segments = base.pathSegments
            .filter { it.isNotBlank() }
            .toMutableList()

        // For example, host/danmu becomes /danmu/api/v2, while host/API/V2 keeps its path.
        if (!segments.endsWithApiV2()) {
            segments.add("api")
            segments.add("v2")
        }

        val normalizedPath = if (segments.isEmpty()) "/api/v2" else "/" + segments.joinToString(separator = "/")
        return base.newBuilder()
            .encodedPath(normalizedPath)
            .build()
    }

    private fun List<String>.endsWithApiV2(): Boolean {
        if (size < 2) return false
        val tail = takeLast(2)
        return tail[0].equals("api", ignoreCase = true) && tail[1].equals("v2", ignoreCase = true)
    }
}
