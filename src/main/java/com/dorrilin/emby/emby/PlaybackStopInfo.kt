package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of POST Sessions/Playing/Stopped.
 */
@Serializable
data class PlaybackStopInfo(
    @SerialName("ItemId")
    val itemId: String,
    @SerialName("MediaSourceId")
    val mediaSourceId: String,
    @SerialName("PlaySessionId")
    val playSessionId: String,
    @SerialName("PositionTicks")
    val positionTicks: Long,
    @SerialName("Failed")
    val failed: Boolean,
)
