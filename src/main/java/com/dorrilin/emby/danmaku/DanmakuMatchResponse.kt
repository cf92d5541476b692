package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

/**
 * A missing matches field decodes as an empty list.
 */
@Serializable
data class DanmakuMatchResponse(
    val matches: List<DanmakuMatchResultDto> = emptyList(),
)
