package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * Per-series remembered subtitle preference.
 *   - [mode] = [SeriesSubtitlePreferenceMode.OFF]   → subtitles turned off.
 *   - [mode] = [SeriesSubtitlePreferenceMode.TRACK] → a track was picked; the
 *     remaining fields describe that track.
 */
@Serializable
data class SeriesSubtitlePreference(
    val mode: SeriesSubtitlePreferenceMode = SeriesSubtitlePreferenceMode.TRACK,
    val ordinal: Int? = null,
    val language: String? = null,
    val displayTitle: String? = null,
    val codec: String? = null,
    val isForced: Boolean? = null,
    val isExternal: Boolean? = null,
)
