/*
 * Serializable cache record pairing a list of DanmakuComment values with its cachedAtEpochMs
 * timestamp.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuCommentCacheEntry(
    val cachedAtEpochMs: Long,
    val comments: List<DanmakuComment>,
)
