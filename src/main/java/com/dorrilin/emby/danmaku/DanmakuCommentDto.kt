/*
 * Serializable comment record where decoding requires p, while cid and m default to null when
 * missing.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuCommentDto(
    val cid: Long? = null,
    val p: String,
    val m: String? = null
)
