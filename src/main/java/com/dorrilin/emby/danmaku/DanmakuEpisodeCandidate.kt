/*
 * Holds one possible episode match: episode and optional anime identifiers, titles, and a
 * millisecond shift defaulting to zero.
 */
package com.dorrilin.emby.danmaku

data class DanmakuEpisodeCandidate(
    val episodeId: Long,
    val animeId: Long? = null,
    val animeTitle: String,
    val episodeTitle: String,
    val typeDescription: String? = null,
    val shiftMs: Long = 0L,
)
