package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One video, audio or subtitle stream of a media source; type is "Video", "Audio" or "Subtitle".
 */
@Serializable
data class MediaStream(
    @SerialName("Type")
    val type: String? = null,
    @SerialName("Index")
    val index: Int? = null,
    @SerialName("Codec")
    val codec: String? = null,
    @SerialName("Profile")
    val profile: String? = null,
    @SerialName("Language")
    val language: String? = null,
    @SerialName("DisplayTitle")
    val displayTitle: String? = null,
    @SerialName("IsDefault")
    val isDefault: Boolean? = null,
    @SerialName("IsForced")
    val isForced: Boolean? = null,
    @SerialName("IsExternal")
    val isExternal: Boolean? = null,
    @SerialName("Channels")
    val channels: Int? = null,
    @SerialName("BitRate")
    val bitRate: Int? = null,
    @SerialName("BitDepth")
    val bitDepth: Int? = null,
    @SerialName("Width")
    val width: Int? = null,
    @SerialName("Height")
    val height: Int? = null,
    @SerialName("RealFrameRate")
    val realFrameRate: Float? = null,
    @SerialName("AverageFrameRate")
    val averageFrameRate: Float? = null,
    @SerialName("IsInterlaced")
    val isInterlaced: Boolean? = null,
    @SerialName("ColorTransfer")
    val colorTransfer: String? = null,
    @SerialName("ColorPrimaries")
    val colorPrimaries: String? = null,
    @SerialName("ColorSpace")
    val colorSpace: String? = null,
    @SerialName("VideoRange")
    val videoRange: String? = null,
    @SerialName("VideoRangeType")
    val videoRangeType: String? = null,
)
