package com.dorrilin.emby.danmaku

private const val DANMAKU_COMMENT_CACHE_TTL_MS = 6 * 60 * 60 * 1000L
private const val DANMAKU_COMMENT_CACHE_SCHEMA_VERSION = 2
private const val DANMAKU_COMMENT_MEMORY_CACHE_MAX_WEIGHT = 18_000
private const val DANMAKU_COMMENT_MEMORY_CACHE_MAX_ENTRIES = 12

internal fun buildMatchRequest(
    input: DanmakuMatchInput,
): DanmakuMatchRequest = DanmakuMatchRequest(
    fileName = input.fileName.trim(),
    fileSize = input.fileSize?.takeIf { size -> size > 0L },
    videoDuration = input.videoDurationSeconds?.takeIf { duration -> duration > 0 },
    matchMode = "fileNameOnly",
)

internal fun buildDanmakuSearchQuery(
    seriesName: String?,
    itemName: String?,
    episodeNumber: Int?,
): DanmakuSearchQuery? {
    val keyword = seriesName
        ?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?: itemName
            ?.trim()
            ?.takeIf { value -> value.isNotBlank() }
        ?: return null
    return DanmakuSearchQuery(
        keyword = keyword,
        episode = episodeNumber?.takeIf { value -> value > 0 },
    )
}

internal fun buildDanmakuMatchInput(
    filePath: String?,
    fallbackTitle: String?,
    fileSize: Long?,
    videoDurationTicks: Long?,
): DanmakuMatchInput? {
    // Strips both slash kinds so Unix and Windows paths yield the bare file name. A blank result
    // falls back to the title.
    val fileName = filePath
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?: fallbackTitle?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: return null

    return DanmakuMatchInput(
        fileName = fileName,
        fileSize = fileSize?.takeIf { size -> size > 0L },
        videoDurationSeconds = videoDurationTicks
            ?.takeIf { ticks -> ticks > 0L }
            ?.div(10_000_000L)
            ?.toInt()
            ?.coerceAtLeast(1),
    )
}
