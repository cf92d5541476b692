/*
 * Converts danmaku API DTOs into domain models. Match results and search hits become episode
 * candidates, with blank titles replaced by fixed placeholder strings. Raw comments become
 * DanmakuComment values through parseDanmakuPositionSpec, and a null from that parser drops the
 * comment.
 */
package com.dorrilin.emby.danmaku

import kotlin.math.roundToLong

const val DANMAKU_MODE_SCROLL = 1
const val DANMAKU_MODE_SCROLL_COMPAT = 2
const val DANMAKU_MODE_SCROLL_ALT = 3
const val DANMAKU_MODE_BOTTOM = 4
const val DANMAKU_MODE_TOP = 5

fun DanmakuMatchResultDto.toEpisodeCandidate(): DanmakuEpisodeCandidate {
    val safeEpisodeId = episodeId
    val safeAnimeId = animeId
    val safeAnimeTitle = animeTitle?.trim().orEmpty().ifBlank { "未知番剧" }
    val safeEpisodeTitle = episodeTitle?.trim().orEmpty().ifBlank { "未知剧集" }
    val safeType = typeDescription?.trim()?.takeIf { it.isNotBlank() }
    // Shift is in seconds and becomes rounded milliseconds, for example 1.2345 gives 1235, and a
    // null shift gives 0.
    val safeOffset = ((shift ?: 0.0) * 1000.0).roundToLong()
    return DanmakuEpisodeCandidate(
        episodeId = safeEpisodeId,
        animeId = safeAnimeId,
        animeTitle = safeAnimeTitle,
        episodeTitle = safeEpisodeTitle,
        typeDescription = safeType,
        shiftMs = safeOffset,
    )
}

fun DanmakuSearchAnimeDto.toEpisodeCandidates(): List<DanmakuEpisodeCandidate> {
    val safeAnimeId = animeId
    val safeAnimeTitle = animeTitle?.trim().orEmpty().ifBlank { "未知番剧" }

    return episodes.map { episode ->
        val episodeId = episode.episodeId
        val safeEpisodeTitle = episode.episodeTitle?.trim().orEmpty().ifBlank { "未知剧集" }

        // Search hits pass no type description or shift, unlike match results.
        DanmakuEpisodeCandidate(
            episodeId = episodeId,
            animeId = safeAnimeId,
            animeTitle = safeAnimeTitle,
            episodeTitle = safeEpisodeTitle,
        )
    }
}

fun DanmakuCommentDto.toComment(): DanmakuComment? {
    val meta = parseDanmakuPositionSpec(p) ?: return null
    val message = m?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val comment = DanmakuComment(
        id = cid ?: (meta.positionMs * 31L + message.hashCode().toLong()),
        positionMs = meta.positionMs,
        mode = meta.mode,
        colorRgb = meta.colorRgb,
        userId = meta.userId,
        text = message,
    )
    return comment
}

fun parseDanmakuPositionSpec(spec: String): DanmakuCommentMeta? {
    val parts = spec.split(',')
    // At least time, mode and color are required, and a fourth field, if present, is the user id.
    if (parts.size < 3) {
        return null
    }

    val timeSeconds = parts[0].trim().toDoubleOrNull() ?: return null
    val rawMode = parts[1].trim().toIntOrNull() ?: return null
    // All scrolling variants collapse into the plain scroll mode
    val mode = when (rawMode) {
        DANMAKU_MODE_SCROLL,
        DANMAKU_MODE_SCROLL_COMPAT,
        DANMAKU_MODE_SCROLL_ALT,
        -> DANMAKU_MODE_SCROLL

        DANMAKU_MODE_BOTTOM -> DANMAKU_MODE_BOTTOM
        DANMAKU_MODE_TOP -> DANMAKU_MODE_TOP
        else -> return null
    }

    // A missing or non-numeric color defaults to white, and the mask keeps only the low 24 bits,
    // so 4294967295 becomes 0xFFFFFF.
    val colorRgb = (parts[2].trim().toLongOrNull() ?: 0xFFFFFFL).toInt() and 0x00FFFFFF
    val userId = parts.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() }
    // Negative times clamp to zero, and 12.3456 becomes 12346.
    val positionMs = (timeSeconds * 1000.0).roundToLong().coerceAtLeast(0L)

    val meta = DanmakuCommentMeta(
        positionMs = positionMs,
        mode = mode,
        colorRgb = colorRgb,
        userId = userId,
    )
    return meta
}
