/*
 * Turns a BaseItemDto into short card strings and a progress fraction: a collection or type label,
 * joined meta lines, a star rating badge and watched progress. Both meta builders reuse
 * mediaCollectionLabel and drop blank parts before joining with " · ".
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import java.util.Locale

/**
 * collectionType is checked before type, so an item in a "movies" collection gets the movie label
 * even if its type is Folder; null or unmatched values give null.
 */
internal fun mediaCollectionLabel(item: BaseItemDto): String? {
    return when {
        item.collectionType.equals("movies", ignoreCase = true) -> "电影"
        item.collectionType.equals("tvshows", ignoreCase = true) -> "剧集"
        item.collectionType.equals("musicvideos", ignoreCase = true) -> "音乐视频"
        item.collectionType.equals("homevideos", ignoreCase = true) -> "视频"
        item.type.equals("Movie", ignoreCase = true) -> "电影"
        item.type.equals("Series", ignoreCase = true) || item.type.equals("Episode", ignoreCase = true) -> "剧集"
        item.type.equals("BoxSet", ignoreCase = true) -> "合集"
        item.type.equals("Folder", ignoreCase = true) -> "媒体库"
        else -> null
    }
}

/**
 * A blank or missing first genre falls back to the collection label; for example, a Movie with no
 * genres and year 2020 gives "电影 · 2020".
 */
internal fun buildMediaCardMeta(item: BaseItemDto): String {
    return listOf(
        item.genres?.firstOrNull()?.trim().orEmpty().ifBlank { mediaCollectionLabel(item).orEmpty() },
        item.productionYear?.toString().orEmpty()
    )
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

internal fun buildLibraryViewMeta(item: BaseItemDto): String {
    return listOf(
        mediaCollectionLabel(item).orEmpty(),
        item.childCount?.takeIf { it > 0 }?.let { "$it 项" }.orEmpty()
    )
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

internal fun formatRatingBadge(rating: Double?): String? {
    val value = rating ?: return null
    // The negated comparison also rejects NaN, since NaN > 0.0 is false.
    if (!(value > 0.0)) return null
    val formatted = String.format(Locale.US, "%.1f", value)
    return "★ $formatted"
}

internal fun playbackProgress(item: BaseItemDto): Float? {
    val userData = item.userData
    val positionTicks = userData?.playbackPositionTicks
    val runtimeTicks = item.runTimeTicks
    // The tick ratio wins when both values exist, so 300 of 1200 ticks gives 0.25; a zero runtime
    // falls through instead of dividing by zero.
    if (positionTicks != null && runtimeTicks != null && runtimeTicks > 0L) {
        return (positionTicks.toFloat() / runtimeTicks.toFloat()).coerceIn(0f, 1f)
    }

    userData?.playedPercentage?.let { percentage ->
        // playedPercentage is on a 0-100 scale
        val normalized = percentage / 100.0
        return normalized.toFloat().coerceIn(0f, 1f)
    }
    return null
}
