/*
 * Plain, non-serializable record of a comment's millisecond position, mode, RGB color and optional
 * user ID.
 */
package com.dorrilin.emby.danmaku

data class DanmakuCommentMeta(
    val positionMs: Long,
    val mode: Int,
    val colorRgb: Int,
    val userId: String? = null
)
