/*
 * Serializable search result page; absent fields decode to false and an empty list.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuSearchEpisodesResponse(
    val hasMore: Boolean = false,
    val animes: List<DanmakuSearchAnimeDto> = emptyList()
)
