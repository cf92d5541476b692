/*
 * Builds subtitle stream URLs for one track of a media source. streamFormat assembles the path
 * with the requested extension and can swap the base URL's host. It adds api_key only when it is
 * non-blank. The vtt, srt and ass functions just call it with a fixed format.
 */
package com.dorrilin.emby.emby

import okhttp3.HttpUrl

object EmbySubtitles {
    fun streamFormat(
        baseUrl: HttpUrl,
        hostOverride: String? = null,
        itemId: String,
        mediaSourceId: String,
        index: Int,
        format: String,
        apiKey: String? = null,
    ): String {
        // Whitespace is trimmed and a blank format falls back to srt, e.g. " " gives Stream.srt.
        val safeFormat = format.trim().ifBlank { "srt" }
        val builder = baseUrl.newBuilder()
        if (!hostOverride.isNullOrBlank()) {
            // Only the host is replaced; scheme, port and base path come from baseUrl, and OkHttp
            // throws IllegalArgumentException for an invalid host.
            builder.host(hostOverride)
        }
        builder
            .addPathSegments("Videos/$itemId/$mediaSourceId/Subtitles/$index/Stream.$safeFormat")
        if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
        return builder.build().toString()
    }

    fun streamVtt(
        baseUrl: HttpUrl,
        hostOverride: String? = null,
        itemId: String,
        mediaSourceId: String,
        index: Int,
        apiKey: String? = null,
    ): String {
        return streamFormat(baseUrl, hostOverride, itemId, mediaSourceId, index, "vtt", apiKey)
    }

    fun streamSrt(
        baseUrl: HttpUrl,
        hostOverride: String? = null,
        itemId: String,
        mediaSourceId: String,
        index: Int,
        apiKey: String? = null,
    ): String {
        return streamFormat(baseUrl, hostOverride, itemId, mediaSourceId, index, "srt", apiKey)
    }

    fun streamAss(
        baseUrl: HttpUrl,
        hostOverride: String? = null,
        itemId: String,
        mediaSourceId: String,
        index: Int,
        apiKey: String? = null,
    ): String {
        return streamFormat(baseUrl, hostOverride, itemId, mediaSourceId, index, "ass", apiKey)
    }
}
