/*
 * Serializable episode entry: a required numeric id and an optional title.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuSearchEpisodeDto(
    val episodeId: Long,
    val episodeTitle: String? = null
)
