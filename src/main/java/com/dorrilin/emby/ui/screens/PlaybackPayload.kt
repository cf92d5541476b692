/*
 * Holds, in one immutable value, the server base URL with an optional IP override, item and series
 * metadata, API key, device and play-session ids, and the media sources.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.MediaSourceInfo
import okhttp3.HttpUrl

/**
 * Callers must pass the URL, overrideIp (which may be null) and all ids; the other fields default
 * to null, and mediaSources defaults to an empty list.
 */
data class PlaybackPayload(
    val baseUrl: HttpUrl,
    val overrideIp: String?,
    val itemId: String,
    val itemName: String? = null,
    val seriesName: String? = null,
    /** Parent series id. */
    val seriesId: String? = null,
    val indexNumber: Int? = null,
    val parentIndexNumber: Int? = null,
    /** Runtime in Emby ticks. */
    val runTimeTicks: Long? = null,
    val apiKey: String,
    val deviceId: String,
    val playSessionId: String,
    val mediaSources: List<MediaSourceInfo> = emptyList(),
    val warning: String? = null,
)
