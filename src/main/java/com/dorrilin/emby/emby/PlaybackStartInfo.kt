package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of POST Sessions/Playing. Null stream indices are left out of the JSON.
 */
@Serializable
data class PlaybackStartInfo(
    @SerialName("ItemId")
    val itemId: String,
    @SerialName("MediaSourceId")
    val mediaSourceId: String,
    @SerialName("PlaySessionId")
    val playSessionId: String,
    @SerialName("PositionTicks")
    val positionTicks: Long,
    @SerialName("CanSeek")
    val canSeek: Boolean,
    @SerialName("IsPaused")
    val isPaused: Boolean,
    @SerialName("PlayMethod")
    val playMethod: PlayMethod,
    @SerialName("AudioStreamIndex")
    val audioStreamIndex: Int? = null,
    @SerialName("SubtitleStreamIndex")
    val subtitleStreamIndex: Int? = null,
)
