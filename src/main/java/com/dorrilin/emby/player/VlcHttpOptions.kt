/*
 * Builds libVLC per-media option strings. The HTTP set turns on reconnect, sends the client user
 * agent and can add a Host header. The audio-only bridge set turns off video and subtitles, sets
 * small caching and clock values, and includes the HTTP set.
 */
package com.dorrilin.emby.player

import com.dorrilin.emby.emby.EmbyClientIdentity

fun buildVlcHttpMediaOptions(httpHostHeader: String? = null): List<String> = buildList {
    add(":http-reconnect=true")
    add(":http-user-agent=${EmbyClientIdentity.userAgent()}")
    // A null, empty or whitespace-only host adds no header; otherwise the trimmed value is sent.
    httpHostHeader?.trim()?.takeIf { it.isNotBlank() }?.let { add(":http-header=Host: $it") }
}

fun buildExoAudioBridgeMediaOptions(): List<String> = buildList {
    add(":no-video")
    add(":no-spu")
    add(":network-caching=320")
    add(":file-caching=320")
    add(":clock-jitter=0")
    add(":clock-synchro=0")
    addAll(buildVlcHttpMediaOptions())
    add(":no-spdif")
    add(":audio-time-stretch")
}
