/*
 * One playable version of an item, as returned by PlaybackInfo. Every field is optional.
 * MediaStreams defaults to an empty list, so stream lookups need no null check, while the Supports
 * flags stay null rather than false when omitted.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaSourceInfo(
    @SerialName("Id")
    val id: String? = null,
    @SerialName("Name")
    val name: String? = null,
    @SerialName("Container")
    val container: String? = null,
    @SerialName("Path")
    val path: String? = null,
    @SerialName("Protocol")
    val protocol: String? = null,
    @SerialName("Size")
    val size: Long? = null,
    @SerialName("SupportsDirectPlay")
    val supportsDirectPlay: Boolean? = null,
    @SerialName("SupportsDirectStream")
    val supportsDirectStream: Boolean? = null,
    @SerialName("SupportsTranscoding")
    val supportsTranscoding: Boolean? = null,
    @SerialName("MediaStreams")
    val mediaStreams: List<MediaStream> = emptyList(),
)
