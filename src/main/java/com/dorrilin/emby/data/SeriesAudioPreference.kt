/*
 * Serializable audio preference made of a mode plus optional track details, each with a default so
 * that payloads missing fields still decode.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesAudioPreference(
    val mode: SeriesAudioPreferenceMode = SeriesAudioPreferenceMode.TRACK,
    val ordinal: Int? = null,
    val language: String? = null,
    val displayTitle: String? = null,
    val codec: String? = null,
    val channels: Int? = null,
)
