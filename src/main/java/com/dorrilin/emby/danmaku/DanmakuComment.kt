/*
 * Serializable danmaku comment timed by positionMs; userId defaults to null when absent.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuComment(
    val id: Long,
    val positionMs: Long,
    val mode: Int,
    val colorRgb: Int,
    val userId: String? = null,
    val text: String,
)
