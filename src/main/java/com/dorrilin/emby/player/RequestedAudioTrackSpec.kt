/*
 * Holds the fields describing a requested audio track; only ordinal has a default.
 */
package com.dorrilin.emby.player

data class RequestedAudioTrackSpec(
    val index: Int?,
    val ordinal: Int? = null,
    val language: String?,
    val displayTitle: String?,
    val codec: String?,
    val channels: Int?,
)
