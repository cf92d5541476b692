/*
 * Loads everything a media details screen shows, and turns media items into display text and image
 * URLs. fetchDetailsPayload fetches the item first, then runs the related lookups concurrently in
 * one coroutine scope and packs their results into a DetailsPayload. Most related lookups turn a
 * failure into null rather than failing the whole payload. The other functions are pure helpers:
 * image builders fall back from backdrop to thumb to primary art, and formatters turn ticks, bytes
 * and bitrates into text. The card, meta and progress builders reuse those formatters, so a change
 * to one formatter changes every label built from it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.text.style.TextAlign
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.BaseItemPerson
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl

/**
 * Twelve minutes, in milliseconds (12 × 60 × 1000 = 720,000).
 */
internal const val DETAILS_CACHE_TTL_MS = 12 * 60 * 1000L

internal fun buildDetailsCacheKey(
    serverId: String,
    serverBaseUrl: String,
    userId: String,
    itemId: String,
): String {
    val normalizedBaseUrl = serverBaseUrl.trim().lowercase()
    return "$serverId|$normalizedBaseUrl|$userId|$itemId"
}

internal suspend fun fetchDetailsPayload(
    api: EmbyApi,
    userId: String,
    itemId: String,
    similarLimit: Int,
): DetailsPayload = coroutineScope {
    // This request is awaited before any async work starts, because the child type, the playable
    // check and the sibling and next-up decisions all read fields of this item.
    val item = api.getItem(
        userId = userId,
        itemId = itemId,
        fields = "Overview,UserData,ProductionYear,RunTimeTicks,IndexNumber,ParentIndexNumber,ParentId,SeriesName,Genres,People,OfficialRating,CommunityRating,CollectionType",
    )
    // A null isFolder counts as not a folder, so only the exact "Video" media type decides whether
    // the item is playable.
    val isPlayableFetch = item.isFolder != true && item.mediaType == "Video"
    val childType = when (item.type) {
        "Series" -> "Season"
        "Season" -> "Episode"
        else -> null
    }

    // Each async child starts immediately, so these requests overlap. runCatching turns an
    // exception in a child into a null field instead of cancelling the scope.
    val playbackInfoDeferred = async {
        runCatching { playbackInfoDeferred(isPlayableFetch, api, userId, itemId) }.getOrNull()
    }
    val nextUpDeferred = async {
        runCatching { nextUpDeferred(item, api, userId, itemId) }.getOrNull()
    }
    // Only a Season with a parent gets its sibling seasons, in season order.
    val seasonSiblingsDeferred = async {
        runCatching { seasonSiblingsDeferred(item, api, userId) }.getOrNull()
    }
    // Only a non-folder Episode with a parent gets sibling episodes, in season and episode order.
    val episodeSiblingsDeferred = async {
        if (item.isFolder == true) {
            null
        } else {
            runCatching { fetchEpisodeSiblings(item, api, userId) }.getOrNull()
        }
    }
    // A person's similar items are its works (see similarDeferred); failures give null.
    val similarDeferred = async {
        similarDeferred(item, api, userId, itemId, similarLimit)
    }
    // Children are requested only for Series and Season, seasons and episodes in their order.
    val childrenDeferred = async {
        childType?.let { type ->
            runCatching { fetchChildrenSorted(type, api, userId, itemId) }.getOrNull()
        }
    }

    // The order of the awaits does not affect concurrency, because every child is already running.
    // coroutineScope returns only after all of them finish.
    val children = childrenDeferred.await()
    DetailsPayload(
        item = item,
        children = children,
        childrenLabel = when (childType) {
            "Season" -> "分季浏览"
            "Episode" -> "分集列表"
            else -> null
        },
        seasonSiblings = seasonSiblingsDeferred.await(),
        episodeSiblings = episodeSiblingsDeferred.await(),
        playbackInfo = playbackInfoDeferred.await(),
        nextUp = nextUpDeferred.await(),
        similar = similarDeferred.await(),
    )
}

/**
 * The chain tries the first backdrop tag, then the Thumb tag, then the primary tag, and skips
 * blank tags. It returns null when none is usable. For example, a low-end device with no backdrop
 * but Thumb "abc" gets a thumb URL at width 768.
 */
internal fun buildHeroImageUrl(
    baseUrl: HttpUrl,
    item: BaseItemDto,
    lowEndUiDevice: Boolean,
): String? {
    val backdropMaxWidth = if (lowEndUiDevice) 768 else 1024
    val primaryMaxWidth = if (lowEndUiDevice) 720 else 960
    return item.backdropImageTags?.firstOrNull()?.takeIf(String::isNotBlank)?.let { tag ->
        EmbyImages.itemBackdrop(baseUrl, item.id, tag, maxWidth = backdropMaxWidth)
    }
        ?: item.imageTags?.get("Thumb")?.takeIf(String::isNotBlank)?.let { tag ->
            EmbyImages.itemThumb(baseUrl, item.id, tag, maxWidth = backdropMaxWidth)
        }
        ?: (item.primaryImageTag ?: item.imageTags?.get("Primary"))?.takeIf(String::isNotBlank)?.let { tag ->
            EmbyImages.itemPrimary(baseUrl, item.id, tag, maxWidth = primaryMaxWidth)
        }
}

internal fun buildDetailsPosterImageUrl(
    baseUrl: HttpUrl,
    item: BaseItemDto,
): String? {
    // primaryImageTag wins over imageTags["Primary"]. When neither is usable, EmbyImages is still
    // asked for a primary URL with a null tag at the same 420 width.
    return (item.primaryImageTag ?: item.imageTags?.get("Primary"))?.takeIf(String::isNotBlank)?.let { tag ->
        EmbyImages.itemPrimary(baseUrl, item.id, tag, maxWidth = 420)
    } ?: EmbyImages.itemPrimary(baseUrl, item.id, tag = null, maxWidth = 420)
}

/**
 * Uses the same backdrop-then-Thumb order as the hero image, but with one caller-chosen width, and
 * ends in the poster URL instead of null.
 */
internal fun buildDetailsLandscapeImageUrl(
    baseUrl: HttpUrl,
    item: BaseItemDto,
    maxWidth: Int = 640,
): String? {
    return item.backdropImageTags?.firstOrNull()?.takeIf(String::isNotBlank)?.let { tag ->
        EmbyImages.itemBackdrop(baseUrl, item.id, tag, maxWidth = maxWidth)
    } ?: item.imageTags?.get("Thumb")?.takeIf(String::isNotBlank)?.let { tag ->
        EmbyImages.itemThumb(baseUrl, item.id, tag, maxWidth = maxWidth)
    } ?: buildDetailsPosterImageUrl(baseUrl, item)
}

internal fun buildPersonImageUrl(
    baseUrl: HttpUrl,
    person: BaseItemPerson,
    maxWidth: Int = 240,
): String? {
    // A person without a usable id has no image URL. A missing primaryImageTag is passed through
    // as null.
    val personId = person.id?.takeIf(String::isNotBlank) ?: return null
    return EmbyImages.itemPrimary(baseUrl, personId, person.primaryImageTag, maxWidth = maxWidth)
}

internal fun formatRuntime(ticks: Long?): String? {
    if (ticks == null || ticks <= 0L) {
        return null
    }
    // Ticks are 100 ns units, so 10,000,000 make a second. For example, 54,000,000,000 ticks =
    // 5400 s = 1 hour 30 minutes, shown as "1h 30m". Leftover seconds are dropped, so 59 seconds
    // shows "0m".
    val totalSeconds = ticks / 10_000_000
    val hours = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    return buildString {
        if (hours > 0L) {
            append(hours)
            append("h ")
        }
        append(minutes)
        append("m")
    }
}

internal fun normalizeDetailsOverview(text: String?): String {
    if (text.isNullOrBlank()) {
        return ""
    }
    // Every run of whitespace, including newlines and tabs, becomes one space before the ends are
    // trimmed.
    return text.replace(Regex("\\s+"), " ").trim()
}

internal fun formatFileSize(bytes: Long?): String? {
    if (bytes == null || bytes <= 0L) {
        return null
    }
    // Thresholds are powers of 1024. For example, 1,610,612,736 bytes is 1.5 × 1024³, shown as
    // "1.50 GB". String.format uses the default locale, so the decimal separator can vary by
    // device.
    val b = bytes.toDouble()
    return when {
        b >= 1_099_511_627_776.0 -> "%.2f TB".format(b / 1_099_511_627_776.0)
        b >= 1_073_741_824.0 -> "%.2f GB".format(b / 1_073_741_824.0)
        b >= 1_048_576.0 -> "%.2f MB".format(b / 1_048_576.0)
        b >= 1024.0 -> "%.2f KB".format(b / 1024.0)
        else -> "$bytes B"
    }
}

internal fun displayTitle(item: BaseItemDto): String {
    // A non-blank trimmed name returns at once. Otherwise the series name is used, followed by the
    // SxEy code when there is one, and finally a fixed fallback label.
    item.name?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { return it }
    val series = item.seriesName?.trim().orEmpty()
    if (series.isNotBlank()) {
        val episode = formatSeasonEpisode(item).orEmpty()
        return if (episode.isNotBlank()) "$series $episode" else series
    }
    return "未命名"
}

/**
 * Always returns the same fixed settings, with one-line centred title and subtitle and a marquee
 * title on focus.
 */
internal fun detailsShowcaseCardBehavior(): DetailsShowcaseCardBehavior {
    return DetailsShowcaseCardBehavior(
        posterOwnsFocusFrame = true,
        bringEntireCardIntoViewOnFocus = true,
        titleMaxLines = 1,
        subtitleMaxLines = 1,
        titleTextAlign = TextAlign.Center,
        subtitleTextAlign = TextAlign.Center,
        marqueeTitleWhenFocused = true,
    )
}

internal fun buildDetailsShowcaseCardText(item: BaseItemDto): DetailsShowcaseCardText {
    val rawName = item.name?.trim().takeUnless { it.isNullOrBlank() }
    val rawSeries = item.seriesName?.trim().takeUnless { it.isNullOrBlank() }
    val seasonEpisode = formatSeasonEpisode(item)
    val runtime = formatRuntime(item.runTimeTicks)
    val year = item.productionYear?.takeIf { it > 0 }?.toString()
    // Episodes and seasons lead with the series name, and other types lead with their own name.
    // For example, an Episode "Pilot" of "Show", S1E1, 2.7e10 ticks, gets title "Show" and
    // subtitle "S1E1 · Pilot · 45m".
    val primary = when (item.type) {
        "Episode" -> rawSeries ?: rawName ?: seasonEpisode ?: "未命名"
        "Season" -> rawSeries ?: rawName ?: "未命名"
        else -> rawName ?: rawSeries ?: "未命名"
    }
    val details = mutableListOf<String>()
    when (item.type) {
        "Episode" -> {
            if (seasonEpisode != null && !seasonEpisode.equals(primary, ignoreCase = true)) {
                details += seasonEpisode
            }
            // The name is skipped when it repeats the title or the SxEy code, compared without
            // case, so no part appears twice.
            if (rawName != null && !rawName.equals(primary, ignoreCase = true) && !rawName.equals(seasonEpisode, ignoreCase = true)) {
                details += rawName
            }
            if (runtime != null) {
                details += runtime
            }
        }
        "Season" -> {
            if (rawName != null && !rawName.equals(primary, ignoreCase = true)) {
                details += rawName
            }
            val seasonNumber = item.indexNumber?.takeIf { it > 0 }
            if (seasonNumber != null) {
                val seasonLabel = "第 $seasonNumber 季"
                // The season-number label is skipped when the season's own name already equals it,
                // either as the title or as an entry in details.
                if (!seasonLabel.equals(primary, ignoreCase = true) && seasonLabel !in details) {
                    details += seasonLabel
                }
            }
            val childCount = item.childCount?.takeIf { it > 0 }
            if (childCount != null) {
                details += "$childCount 集"
            }
            if (year != null) {
                details += year
            }
        }
        else -> {
            if (rawSeries != null && !rawSeries.equals(primary, ignoreCase = true)) {
                details += rawSeries
            }
            if (year != null) {
                details += year
            }
            if (runtime != null) {
                details += runtime
            }
        }
    }
    return DetailsShowcaseCardText(
        title = primary,
        subtitle = details.takeIf { it.isNotEmpty() }?.joinToString(" · "),
    )
}

internal fun formatSeasonEpisode(item: BaseItemDto): String? {
    // Non-episodes get no code. An episode needs both its parent (season) index and its own index.
    // Numbers are not zero-padded: season 2, episode 5 gives "S2E5".
    if (item.type != "Episode") {
        return null
    }
    val season = item.parentIndexNumber
    val episode = item.indexNumber
    return if (season != null && episode != null) {
        "S$season" + "E$episode"
    } else {
        null
    }
}

internal fun buildEpisodeResumeTargetText(item: BaseItemDto): String? {
    val seasonEpisode = formatSeasonEpisode(item)
    // When the name is blank, a positive episode number stands in as the title. The title is
    // dropped when it equals the SxEy code, and the result is null when neither part exists.
    val title = item.name?.trim().takeUnless { it.isNullOrBlank() }
        ?: item.indexNumber?.takeIf { it > 0 }?.let { "第 $it 集" }
    val target = listOfNotNull(
        seasonEpisode,
        title?.takeUnless { it.equals(seasonEpisode, ignoreCase = true) },
    ).joinToString(" · ")
    return target.takeIf { it.isNotBlank() }?.let { "继续到 $it" }
}

internal fun buildCurrentResumeTargetText(item: BaseItemDto): String? {
    if (item.type == "Episode") {
        return buildEpisodeResumeTargetText(item)
    }
    // Non-episodes use only their trimmed name, and get null when it is blank.
    return item.name?.trim().takeUnless { it.isNullOrBlank() }?.let { "继续播放 $it" }
}

internal fun buildPrimaryActionSupportingText(
    item: BaseItemDto,
    nextUp: BaseItemDto?,
): String? {
    // A Movie type or a "movies" collection type, compared without case, never gets supporting
    // text.
    val isMovie = item.type == "Movie" || item.collectionType.equals("movies", ignoreCase = true)
    if (isMovie) {
        return null
    }
    // A next-up item, when present, is described instead of the item itself. The current-item form
    // is used for it only when the episode form yields nothing.
    return when {
        nextUp != null -> {
            buildEpisodeResumeTargetText(nextUp) ?: buildCurrentResumeTargetText(nextUp)
        }
        else -> buildCurrentResumeTargetText(item)
    }
}

internal fun buildDetailsCountChipText(count: Int, unit: String): String? {
    // Zero or negative counts hide the chip.
    if (count <= 0) {
        return null
    }
    return "共 $count $unit"
}

internal fun buildDetailsCardEyebrow(item: BaseItemDto): String? {
    return when (item.type) {
        "Season" -> item.indexNumber?.takeIf { it > 0 }?.let { "第 $it 季" } ?: "分季"
        "Series" -> "剧集"
        "Movie" -> "电影"
        "Video" -> "视频"
        "Episode" -> formatSeasonEpisode(item)
            ?: item.indexNumber?.takeIf { it > 0 }?.let { "第 $it 集" }
            ?: "剧集"
        else -> item.mediaType?.trim()?.takeIf { it.isNotBlank() }
            ?: item.type?.trim()?.takeIf { it.isNotBlank() }
    }
}

internal fun buildDetailsCardMeta(item: BaseItemDto): String? {
    val parts = buildList {
        when (item.type) {
            "Season" -> {
                item.childCount?.takeIf { it > 0 }?.let { add("$it 集") }
                item.productionYear?.takeIf { it > 0 }?.let { add(it.toString()) }
            }
            "Episode" -> {
                item.seriesName?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                formatRuntime(item.runTimeTicks)?.let(::add)
            }
            else -> {
                item.productionYear?.takeIf { it > 0 }?.let { add(it.toString()) }
                formatRuntime(item.runTimeTicks)?.let(::add)
                // The series name is added only when neither a year nor a runtime was found.
                if (isEmpty()) {
                    item.seriesName?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

internal fun buildEpisodeRailMeta(item: BaseItemDto): String? {
    val parts = buildList {
        formatSeasonEpisode(item)?.let(::add)
        formatRuntime(item.runTimeTicks)?.let(::add)
        // The rating appears only when positive, with one decimal, e.g. 7.84 becomes "7.8".
        item.communityRating?.takeIf { it > 0.0 }?.let { add("%.1f".format(it)) }
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

internal fun buildEpisodePlaybackProgressFraction(item: BaseItemDto): Float? {
    val percent = item.userData?.playedPercentage
    // Only a finite percentage strictly between 0 and 100 is used, e.g. 37.5 becomes 0.375.
    // Otherwise, progress comes from playback position over runtime.
    if (percent != null && percent.isFinite() && percent > 0.0 && percent < 100.0) {
        return (percent / 100.0).toFloat().coerceIn(0f, 1f)
    }
    return buildDetailsPlaybackProgressFraction(item)
}

internal fun resolveEpisodePlaybackState(item: BaseItemDto): EpisodePlaybackState {
    // The checks run in order: the played flag, then a percentage of at least 100, then any
    // positive progress fraction. Anything left is unwatched.
    if (item.userData?.played == true) {
        return EpisodePlaybackState.COMPLETED
    }
    val percent = item.userData?.playedPercentage
    if (percent != null && percent.isFinite() && percent >= 100.0) {
        return EpisodePlaybackState.COMPLETED
    }
    return if (buildEpisodePlaybackProgressFraction(item) != null) {
        EpisodePlaybackState.IN_PROGRESS
    } else {
        EpisodePlaybackState.UNWATCHED
    }
}

internal fun buildEpisodeWatchStateText(item: BaseItemDto): String {
    if (resolveEpisodePlaybackState(item) == EpisodePlaybackState.COMPLETED) {
        return "已观看"
    }
    val progress = buildEpisodePlaybackProgressFraction(item) ?: return "未观看"
    // The fraction is shown as a whole percent, so 0.42 shows as 42%.
    return "继续观看 ${"%.0f".format(progress * 100f)}%"
}

internal fun buildEpisodeSecondaryActionLabel(
    hasEpisodeRail: Boolean,
    hasSimilar: Boolean,
    hasMediaInfo: Boolean,
): String? {
    // When several sections exist, the first in this order wins: episode rail, then similar items,
    // then media info.
    return when {
        hasEpisodeRail -> "本季分集"
        hasSimilar -> "相关推荐"
        hasMediaInfo -> "媒体信息"
        else -> null
    }
}

internal fun buildMediaSourceUiModel(
    mediaSource: MediaSourceInfo,
    sourceIndex: Int,
    sourceCount: Int,
): MediaSourceUiModel {
    // The first stream whose type matches "Video", ignoring case, supplies the codec, resolution
    // and bitrate. A source with no such stream gets the fallback labels.
    val video = mediaSource.mediaStreams.firstOrNull { stream ->
        stream.type.equals("Video", ignoreCase = true)
    }
    val sizeLabel = formatFileSize(mediaSource.size)
    // The container is trimmed and uppercased. It becomes the format label whenever the video
    // stream has no codec.
    val container = mediaSource.container?.trim().takeUnless { it.isNullOrBlank() }?.uppercase() ?: "UNKNOWN"
    val codecLabel = buildMediaSourceFormatLabel(video, container)
    // sourceIndex is zero-based but shown one-based, so index 0 of 2 sources reads as version 1 of
    // 2.
    val sourceLabel = if (sourceCount > 1) "版本 ${sourceIndex + 1} / $sourceCount" else "单版本"
    val resolution = videoResolutionLabel(video) ?: "未知分辨率"
    val bitrate = formatBitrate(video?.bitRate) ?: "未知码率"
    return MediaSourceUiModel(
        sourceLabel = sourceLabel,
        formatLabel = codecLabel,
        resolutionLabel = resolution,
        fileSizeLabel = sizeLabel ?: "未知大小",
        bitrateLabel = bitrate,
    )
}

private fun buildMediaSourceFormatLabel(video: MediaStream?, container: String): String {
    // When a dynamic range is detected, it is appended after the codec. SDR has no label, so the
    // codec stands alone.
    val codec = normalizeCodecLabel(video?.codec) ?: container
    val dynamicRange = dynamicRangeDisplayLabel(video) ?: return codec
    return "$codec · $dynamicRange"
}

internal fun buildDetailsPlaybackProgressFraction(item: BaseItemDto): Float? {
    val runtimeTicks = item.runTimeTicks ?: 0L
    val positionTicks = item.userData?.playbackPositionTicks ?: 0L
    // Both runtime and position must be positive. The ratio is clamped, so a position past the
    // runtime gives 1.
    if (runtimeTicks <= 0L || positionTicks <= 0L) {
        return null
    }
    return (positionTicks.toFloat() / runtimeTicks.toFloat()).coerceIn(0f, 1f)
}

internal fun buildSeasonSiblingsNavigation(
    seasons: List<BaseItemDto>,
    currentSeasonId: String,
): SeasonSiblingsNavigation {
    // A season id not found in the list gives empty navigation. The first season has no previous
    // and the last has no next, because getOrNull returns null out of range.
    val index = seasons.indexOfFirst { it.id == currentSeasonId }
    if (index < 0) {
        return SeasonSiblingsNavigation()
    }
    return SeasonSiblingsNavigation(
        previous = seasons.getOrNull(index - 1),
        next = seasons.getOrNull(index + 1),
    )
}

private fun normalizeCodecLabel(codec: String?): String? {
    val value = codec?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Known aliases, matched without case, collapse to one label each. Any other codec is shown
    // uppercased as given.
    return when (value.lowercase()) {
        "hevc", "h265", "x265", "hvc1", "hev1", "h.265" -> "HEVC"
        "avc", "h264", "x264", "avc1", "h.264" -> "H264"
        "mpeg4", "mp4v", "mp4" -> "MP4"
        else -> value.uppercase()
    }
}

private fun dynamicRangeDisplayLabel(video: MediaStream?): String? {
    return when (detectVideoDynamicRange(video)) {
        SourceDynamicRange.DOLBY_VISION -> "Dolby"
        SourceDynamicRange.HDR10 -> "HDR10"
        SourceDynamicRange.HLG -> "HLG"
        SourceDynamicRange.HDR_UNKNOWN -> "HDR"
        // SDR maps to null, so callers add no dynamic-range suffix.
        SourceDynamicRange.SDR -> null
    }
}

private fun videoResolutionLabel(video: MediaStream?): String? {
    val width = video?.width ?: 0
    val height = video?.height ?: 0
    // Both dimensions must be positive, or no resolution label is produced.
    if (width <= 0 || height <= 0) {
        return null
    }
    return "${width}x$height"
}

private fun formatBitrate(bitrate: Int?): String? {
    if (bitrate == null || bitrate <= 0) {
        return null
    }
    val b = bitrate.toDouble()
    // Thresholds are decimal: 8,500,000 gives "8.5 Mbps" and 640,000 gives "640 Kbps".
    return when {
        b >= 1_000_000.0 -> "%.1f Mbps".format(b / 1_000_000.0)
        b >= 1_000.0 -> "%.0f Kbps".format(b / 1_000.0)
        else -> "$bitrate bps"
    }
}

internal fun buildSeasonSwitchHint(
    previous: BaseItemDto?,
    next: BaseItemDto?,
): String? {
    // The hint names only the directions that have a neighbouring season, and is null when there
    // are none.
    return when {
        previous != null && next != null -> "按左右键切换季度"
        previous != null -> "按左键查看上一季"
        next != null -> "按右键查看下一季"
        else -> null
    }
}
