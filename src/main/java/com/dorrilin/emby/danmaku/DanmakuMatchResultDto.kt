package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

/**
 * Only episodeId is required; shift is in seconds.
 */
@Serializable
data class DanmakuMatchResultDto(
    val episodeId: Long,
    val animeId: Long? = null,
    val animeTitle: String? = null,
    val episodeTitle: String? = null,
    val typeDescription: String? = null,
    val shift: Double? = null,
)
