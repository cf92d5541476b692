/*
 * Prepares what the player needs to start one item. It fetches playback info, loads the item's
 * metadata with a list-endpoint fallback, builds previous/next episode navigation, and packs these
 * into a payload plus navigation result. Control runs from loadPlayerSession through
 * loadPlaybackItemMetadata (using shouldRecoverPlaybackItemMetadata and
 * mergePlaybackItemMetadata), then loadEpisodeNavigation (using buildEpisodeNavigation), then
 * buildPlaybackPayload. Metadata and episode lookup failures are logged and reduced to null or
 * empty lists. URL normalization and the playback info request are unguarded, so their failures
 * reach the caller.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.emby.MediaSourceInfo

/**
 * Requested by both the detail call and the list fallback, so the merged item carries the type,
 * series and season ids that navigation reads.
 */
private const val PLAYER_ITEM_METADATA_FIELDS =
    "RunTimeTicks,IndexNumber,ParentIndexNumber,SeriesName,SeriesId,ParentId,Type"

/**
 * Blank or whitespace-only names count as missing. ("Show", "Pilot") gives "Show - Pilot".
 * ("Show", "show") gives "show", because a case-insensitive match is not repeated. ("Show", null)
 * gives "Show", and (null, "  ") gives null.
 */
internal fun buildRemoteMediaTitle(seriesName: String?, itemName: String?): String? {
    val normalizedSeriesName = seriesName?.trim().orEmpty().ifBlank { null }
    val normalizedItemName = itemName?.trim().orEmpty().ifBlank { null }
    return when {
        normalizedSeriesName != null && normalizedItemName != null -> {
            if (normalizedItemName.equals(normalizedSeriesName, ignoreCase = true)) {
                normalizedItemName
            } else {
                "$normalizedSeriesName - $normalizedItemName"
            }
        }

        normalizedItemName != null -> normalizedItemName
        else -> normalizedSeriesName
    }
}

/**
 * Prev/next come from navigationEpisodes, which may span the whole series, while seasonEpisodes is
 * passed through unchanged. For [a, b, c] playing b, prev is a and next is c. Playing a gives prev
 * null and next b.
 */
internal fun buildEpisodeNavigation(
    seasonEpisodes: List<BaseItemDto>,
    playingItemId: String,
    navigationEpisodes: List<BaseItemDto> = seasonEpisodes
): PlayerEpisodeNavigation {
    // If the id is absent this is -1. The takeIf checks below then null both ids; otherwise
    // getOrNull(0) would offer the first episode as next.
    val currentIndex = navigationEpisodes.indexOfFirst { it.id == playingItemId }
    return PlayerEpisodeNavigation(
        prevEpisodeId = navigationEpisodes.getOrNull(currentIndex - 1)?.id.takeIf { currentIndex >= 0 },
        nextEpisodeId = navigationEpisodes.getOrNull(currentIndex + 1)?.id.takeIf { currentIndex >= 0 },
        seasonEpisodes = seasonEpisodes
    )
}

/**
 * Metadata must load before navigation, because navigation reads the loaded item's type, parentId
 * and seriesId.
 */
internal suspend fun loadPlayerSession(
    api: EmbyApi,
    userId: String,
    playingItemId: String,
    serverBaseUrl: String,
    overrideIp: String?,
    accessToken: String?,
    deviceId: String?
): PlayerSessionLoadResult {
    // requireNotNull throws IllegalArgumentException when normalization yields null, before any
    // network request is made.
    val normalizedServerBase = requireNotNull(EmbyUrl.normalizeServerBaseUrl(serverBaseUrl))
    val info = api.getPlaybackInfo(userId = userId, itemId = playingItemId)
    AppLog.i("Player", "PlaybackInfo: mediaSources=${info.mediaSources.size} playSessionId=${info.playSessionId ?: ""}")
    // Only the first media source is logged; the payload builder receives the whole info object.
    info.mediaSources.firstOrNull()?.let(::logPrimaryMediaSource)

    // May be null when both metadata requests fail, in which case the payload gets null names,
    // indexes and runtime.
    val loadedItem = loadPlaybackItemMetadata(api, userId, playingItemId)
    val nav = loadEpisodeNavigation(api, userId, loadedItem, playingItemId)
    // A null token or device id becomes an empty string here rather than failing.
    val payload = buildPlaybackPayload(
        baseUrl = normalizedServerBase,
        overrideIp = overrideIp,
        itemId = playingItemId,
        itemName = loadedItem?.name,
        seriesName = loadedItem?.seriesName,
        seriesId = loadedItem?.seriesId,
        indexNumber = loadedItem?.indexNumber,
        parentIndexNumber = loadedItem?.parentIndexNumber,
        runTimeTicks = loadedItem?.runTimeTicks,
        apiKey = accessToken.orEmpty(),
        deviceId = deviceId.orEmpty(),
        playbackInfo = info
    )
    AppLog.i("Player", "播放 URL 已生成 (已隐藏 token) exo/vlc 默认=直连")
    return PlayerSessionLoadResult(payload, nav)
}

/**
 * Primary values win field by field, and fallback fills only nulls. A blank string in primary is
 * kept, not replaced. All other fields come from primary alone via copy.
 */
internal fun mergePlaybackItemMetadata(
    primary: BaseItemDto?,
    fallback: BaseItemDto?
): BaseItemDto? {
    return when {
        primary == null -> fallback
        fallback == null -> primary
        else -> primary.copy(
            name = primary.name ?: fallback.name,
            type = primary.type ?: fallback.type,
            runTimeTicks = primary.runTimeTicks ?: fallback.runTimeTicks,
            indexNumber = primary.indexNumber ?: fallback.indexNumber,
            parentIndexNumber = primary.parentIndexNumber ?: fallback.parentIndexNumber,
            seriesName = primary.seriesName ?: fallback.seriesName,
            seriesId = primary.seriesId ?: fallback.seriesId,
            parentId = primary.parentId ?: fallback.parentId
        )
    }
}

/**
 * A null type never matches "Episode", so untyped items and non-episodes skip recovery. Blank ids
 * count as missing, unlike in the merge.
 */
private fun shouldRecoverPlaybackItemMetadata(item: BaseItemDto?): Boolean {
    if (item == null) return true
    if (!item.type.equals("Episode", ignoreCase = true)) return false
    return item.seriesId.isNullOrBlank() || item.parentId.isNullOrBlank()
}

private suspend fun loadPlaybackItemMetadata(
    api: EmbyApi,
    userId: String,
    playingItemId: String
): BaseItemDto? {
    // A failed detail request is logged and becomes null, which forces the list fallback below.
    val detailedItem = runCatching {
        api.getItem(userId = userId, itemId = playingItemId, fields = PLAYER_ITEM_METADATA_FIELDS)
    }.onFailure { e ->
        AppLog.w("Player", "获取播放条目详情失败，准备走列表兜底: ${e.message}")
    }.getOrNull()

    if (!shouldRecoverPlaybackItemMetadata(detailedItem)) {
        return detailedItem
    }

    // Fall back to the items list endpoint to fill in missing episode fields
    val recoveredItem = runCatching {
        // The result is filtered by id, so an unrelated first item from the list is never merged
        // in.
        api.getItems(
            userId,
            playingItemId,
            limit = 1,
            fields = PLAYER_ITEM_METADATA_FIELDS
        ).items.firstOrNull { it.id == playingItemId }
    }.onFailure { e ->
        AppLog.w("Player", "获取播放条目列表兜底失败: ${e.message}")
    }.getOrNull()

    val merged = mergePlaybackItemMetadata(detailedItem, recoveredItem)
    // The data-class inequality tells a partial fill from no change. When merging changed nothing,
    // no message is logged.
    when {
        detailedItem == null && merged != null -> AppLog.i("Player", "播放条目详情已通过列表接口恢复: item=$playingItemId")
        detailedItem != null && detailedItem != merged && merged != null -> AppLog.i("Player", "播放条目详情已补齐关键字段: item=$playingItemId")
        merged == null -> AppLog.w("Player", "播放条目详情仍不可用: item=$playingItemId")
    }
    return merged
}

/**
 * Diagnostics only. Missing strings are logged as empty, and nothing is returned or changed.
 */
private fun logPrimaryMediaSource(mediaSource: MediaSourceInfo) {
    val container = mediaSource.container ?: ""
    val protocol = mediaSource.protocol ?: ""
    val directPlay = mediaSource.supportsDirectPlay
    val directStream = mediaSource.supportsDirectStream
    val transcode = mediaSource.supportsTranscoding
    AppLog.i(
        "Player",
        "MediaSource: container=$container protocol=$protocol directPlay=$directPlay directStream=$directStream transcode=$transcode"
    )

    // Only the first video and the first audio stream are described.
    val video = mediaSource.mediaStreams.firstOrNull { it.type.equals("Video", ignoreCase = true) }
    val audio = mediaSource.mediaStreams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
    if (video != null) {
        // Also flags the stream when the source path contains that keyword, case-insensitively.
        val suspectedDv = isDolbyVisionStream(video) || (mediaSource.path ?: "").contains("dolby", ignoreCase = true)
        AppLog.i(
            "Player",
            "Video: codec=${video.codec ?: ""} profile=${video.profile ?: ""} bitDepth=${video.bitDepth} realFps=${video.realFrameRate} avgFps=${video.averageFrameRate} colorTransfer=${video.colorTransfer ?: ""} colorPrimaries=${video.colorPrimaries ?: ""} colorSpace=${video.colorSpace ?: ""} videoRange=${video.videoRange ?: ""} size=${video.width}x${video.height} interlaced=${video.isInterlaced} title=${video.displayTitle ?: ""} dolbyVisionSuspected=$suspectedDv"
        )
    }
    if (audio != null) {
        val suspectedDolbyAudio = isDolbyAudioStream(audio)
        AppLog.i(
            "Player",
            "Audio: codec=${audio.codec ?: ""} ch=${audio.channels} bitrate=${audio.bitRate} lang=${audio.language ?: ""} title=${audio.displayTitle ?: ""} dolbyAudioSuspected=$suspectedDolbyAudio"
        )
    }
}

/**
 * Returns empty navigation without any request unless the item is an episode. The season list (by
 * parentId, up to 1000, by episode number) and the series list (recursive by seriesId, up to 5000,
 * by season then episode) are fetched independently. Either failure yields an empty list.
 */
private suspend fun loadEpisodeNavigation(
    api: EmbyApi,
    userId: String,
    item: BaseItemDto?,
    playingItemId: String
): PlayerEpisodeNavigation {
    val episode = item?.takeIf { it.type.equals("Episode", ignoreCase = true) } ?: return PlayerEpisodeNavigation()
    val seasonEpisodes = episode.parentId?.takeIf { it.isNotBlank() }?.let { parentId ->
        runCatching {
            api.getItems(
                userId = userId,
                parentId = parentId,
                includeItemTypes = "Episode",
                sortBy = "IndexNumber",
                sortOrder = "Ascending",
                limit = 1000,
                fields = "ImageTags,PrimaryImageAspectRatio,UserData,RunTimeTicks,IndexNumber,ParentIndexNumber,SeriesName,SeriesId,ParentId"
            ).items
        }.onFailure { e ->
            AppLog.w("Player", "获取同季剧集失败: ${e.message}")
        }.getOrDefault(emptyList())
    }.orEmpty()
    // distinctBy drops repeated ids from the recursive listing, so neighbours never resolve to the
    // same episode.
    val navigationEpisodes = episode.seriesId?.takeIf { it.isNotBlank() }?.let { seriesId ->
        runCatching {
            api.getItems(
                userId = userId,
                parentId = seriesId,
                recursive = true,
                includeItemTypes = "Episode",
                sortBy = "ParentIndexNumber,IndexNumber",
                sortOrder = "Ascending",
                limit = 5000,
                fields = "ImageTags,PrimaryImageAspectRatio,UserData,RunTimeTicks,IndexNumber,ParentIndexNumber,SeriesName,SeriesId,ParentId"
            ).items
        }.onFailure { e ->
            AppLog.w("Player", "获取整剧剧集导航失败: ${e.message}")
        }.getOrNull()
    }?.distinctBy { it.id }.orEmpty()
    // The series-wide order is preferred, so next can cross into the following season. The season
    // list is used when seriesId is missing or that request failed.
    val navigationList = navigationEpisodes.ifEmpty { seasonEpisodes }
    // With no season list, the navigation list stands in, so seasonEpisodes is empty only when
    // both lookups returned nothing.
    val episodeNav = buildEpisodeNavigation(
        seasonEpisodes = seasonEpisodes.ifEmpty { navigationList },
        playingItemId = playingItemId,
        navigationEpisodes = navigationList
    )
    // Recomputed only for the log line. It matches the index buildEpisodeNavigation used, since
    // the list is the same.
    val currentIndex = navigationList.indexOfFirst { it.id == playingItemId }
    AppLog.i(
        "Player",
        "剧集导航: seasonEpisodes=${seasonEpisodes.ifEmpty { navigationList }.size} navigationEpisodes=${navigationList.size} idx=$currentIndex prev=${episodeNav.prevEpisodeId ?: ""} next=${episodeNav.nextEpisodeId ?: ""}"
    )
    return episodeNav
}
