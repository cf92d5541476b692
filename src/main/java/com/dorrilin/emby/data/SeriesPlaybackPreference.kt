/*
 * Bundles optional media source, audio and subtitle preferences with a millisecond timestamp for
 * kotlinx serialization.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any of these keys absent.
 */
@Serializable
data class SeriesPlaybackPreference(
    val updatedAtEpochMs: Long = 0L,
    val mediaSource: SeriesMediaSourcePreference? = null,
    val audio: SeriesAudioPreference? = null,
    val subtitle: SeriesSubtitlePreference? = null,
)
