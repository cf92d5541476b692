/*
 * PlaybackInfo reply: the sources to choose from, empty when absent, and the play session id, null
 * when absent.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaybackInfoResponse(
    @SerialName("MediaSources")
    val mediaSources: List<MediaSourceInfo> = emptyList(),
    @SerialName("PlaySessionId")
    val playSessionId: String? = null,
)
