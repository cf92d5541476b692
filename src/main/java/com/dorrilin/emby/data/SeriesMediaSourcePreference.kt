package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * The media source picked for a series, remembered by what identifies it across episodes.
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class SeriesMediaSourcePreference(
    val ordinal: Int? = null,
    val container: String? = null,
    val pathHint: String? = null,
    val editionTokens: List<String> = emptyList(),
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val bitDepth: Int? = null,
    val dynamicRange: String? = null,
)
