package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of POST Sessions/Playing/Progress: the start fields plus the event that caused the report.
 */
@Serializable
data class PlaybackProgressInfo(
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
    @SerialName("EventName")
    val eventName: ProgressEvent? = null,
    @SerialName("AudioStreamIndex")
    val audioStreamIndex: Int? = null,
    @SerialName("SubtitleStreamIndex")
    val subtitleStreamIndex: Int? = null,
)
