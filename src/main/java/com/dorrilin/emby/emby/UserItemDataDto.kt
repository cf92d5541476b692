/*
 * A user's playback state for an item: position in ticks, watched percentage and flags. Every
 * field is optional and decodes as null when absent, and LastPlayedDate stays a raw string.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserItemDataDto(
    @SerialName("PlaybackPositionTicks")
    val playbackPositionTicks: Long? = null,
    @SerialName("PlayedPercentage")
    val playedPercentage: Double? = null,
    @SerialName("Played")
    val played: Boolean? = null,
    @SerialName("IsFavorite")
    val isFavorite: Boolean? = null,
    @SerialName("LastPlayedDate")
    val lastPlayedDate: String? = null,
)
