/*
 * Holds one anime entry with an optional id, title and type, plus its nested episodes.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding accept absent fields, giving null or an empty episode list.
 */
@Serializable
data class DanmakuSearchAnimeDto(
    val animeId: Long? = null,
    val animeTitle: String? = null,
    val type: Int? = null,
    val episodes: List<DanmakuSearchEpisodeDto> = emptyList(),
)
