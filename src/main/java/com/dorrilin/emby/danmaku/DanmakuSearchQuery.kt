/*
 * Search input: an anime name plus an optional episode number.
 */
package com.dorrilin.emby.danmaku

data class DanmakuSearchQuery(
    val anime: String,
    val episode: Int? = null
)
