/*
 * Serializable comment list whose count and comments fall back to zero and empty when missing.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuCommentResponse(
    val count: Int = 0,
    val comments: List<DanmakuCommentDto> = emptyList()
)
