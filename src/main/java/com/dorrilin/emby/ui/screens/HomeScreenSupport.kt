/*
 * Supplies the home screen's pure helpers and server fetches: it turns server items and library
 * views into display text, image URLs, progress fractions and an interleaved hero carousel list.
 * Cached hero items flow through prepareHomeHeroItems into buildHomeHeroEntries, and image choice
 * falls back through backdrop, primary and thumb tags. Focus and recent-interaction checks gate
 * both hero auto-rotation and deferred hero refreshes. Each network fetch tries a chain of
 * progressively looser queries and rethrows coroutine cancellation before any fallback. Recently
 * played rows merge the resumable and played results into one entry per series or item, newest
 * first.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.UserItemDataDto
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import okhttp3.HttpUrl

/**
 * Minimum idle time since the last user interaction before canAutoRotateHomeHero allows another
 * rotation.
 */
internal const val HOME_HERO_AUTO_ROTATE_INTERVAL_MS = 8_000L
internal const val HOME_HERO_EMPTY_RETRY_MS = 5 * 60 * 1000L
internal const val HOME_HERO_FAILURE_RETRY_MS = 90_000L
internal const val HOME_HERO_AUTO_ROTATE_POLL_MS = 250L
/**
 * Idle time canShouldApplyHomeHeroUiUpdate requires after an interaction before a new hero may
 * replace the one already shown.
 */
internal const val HOME_HERO_UI_UPDATE_DEFER_MS = 2_000L
internal const val HOME_HERO_CACHE_TTL_MS = 45 * 60 * 1000L
internal const val HOME_HERO_BOOTSTRAP_SELECTED_WINDOW_MS = 300L
internal const val HOME_HERO_MAX_ENTRIES = 6
internal const val HOME_HERO_FETCH_MULTIPLIER = 3
internal const val HOME_ROOT_CACHE_TTL_MS = 18 * 60 * 1000L
internal const val HOME_ROW_CACHE_TTL_MS = 45 * 60 * 1000L
internal const val HOME_ROW_MEMORY_LIMIT = 120
internal const val HOME_ROW_DISK_CACHE_LIMIT = 72
/**
 * Default page size for fetchHomeRowItems; each of its fallback queries uses the same limit.
 */
internal const val HOME_ROW_PAGE_SIZE = 10
/**
 * compactHeroItems cuts hero overviews to this many characters.
 */
internal const val HERO_OVERVIEW_MAX_CHARS = 480
internal const val HOME_FOCUS_LOG_TAG = "HomeFocus"
internal const val HOME_RETURN_REFRESH_MIN_GAP_MS = 4_000L
/**
 * Shared cap for every recent-playback query and for the merged result of
 * mergeRecentPlaybackItems.
 */
internal const val HOME_RECENT_LIMIT = 30
internal const val HOME_RECENT_FIELDS =
    "ImageTags,PrimaryImageAspectRatio,UserData,RunTimeTicks,ProductionYear,IndexNumber,ParentIndexNumber,SeriesName,SeriesId,ParentId"

/**
 * Serializes a focus target into a short string that decodeHomeFocusRestoreTarget reverses; null
 * becomes the empty string, which decodes back to null.
 */
internal fun encodeHomeFocusRestoreTarget(target: HomeFocusRestoreTarget?): String {
    return when (target) {
        null -> ""
        HomeFocusRestoreTarget.HeroPlay -> "hero:play"
        HomeFocusRestoreTarget.HeroDetails -> "hero:details"
        HomeFocusRestoreTarget.ResumeRow -> "resume"
        is HomeFocusRestoreTarget.LibraryRow -> "library:${target.viewId}"
        is HomeFocusRestoreTarget.ContentRow -> "row:${target.viewId}"
    }
}

/**
 * Input is trimmed first, so surrounding whitespace still matches; unknown strings and row
 * prefixes with a blank id (for example "library:" or "row:  ") decode to null rather than an
 * empty-id target.
 */
internal fun decodeHomeFocusRestoreTarget(raw: String?): HomeFocusRestoreTarget? {
    return when (val trimmed = raw?.trim().orEmpty()) {
        "" -> null
        "hero:play" -> HomeFocusRestoreTarget.HeroPlay
        "hero:details" -> HomeFocusRestoreTarget.HeroDetails
        "resume" -> HomeFocusRestoreTarget.ResumeRow
        else -> when {
            trimmed.startsWith("library:") -> {
                val viewId = trimmed.removePrefix("library:").trim()
                viewId.takeIf { it.isNotBlank() }?.let(HomeFocusRestoreTarget::LibraryRow)
            }

            trimmed.startsWith("row:") -> {
                val viewId = trimmed.removePrefix("row:").trim()
                viewId.takeIf { it.isNotBlank() }?.let(HomeFocusRestoreTarget::ContentRow)
            }

            else -> null
        }
    }
}

/**
 * Maps a view's collection type to the includeItemTypes filter; a null or unrecognized type asks
 * for both movies and series.
 */
internal fun includeTypesForView(view: BaseItemDto): String {
    return when (view.collectionType?.lowercase(Locale.ROOT)) {
        "movies" -> "Movie"
        "tvshows" -> "Series"
        else -> "Movie,Series"
    }
}

/**
 * Builds a title and subtitle for a resume card: the series name is preferred as title so an
 * episode is shown under its show, with item name and a fixed placeholder as fallbacks.
 */
internal fun buildResumeBannerText(item: BaseItemDto): ResumeBannerText {
    val seriesName = item.seriesName?.trim()?.takeIf { it.isNotBlank() }
    val itemName = item.name?.trim()?.takeIf { it.isNotBlank() }
    // Season and episode labels are combined when both numbers exist and either one is used alone
    // otherwise; null when neither is present.
    val seasonEpisode = when {
        item.parentIndexNumber != null && item.indexNumber != null -> {
            "第${item.parentIndexNumber}季 · 第${item.indexNumber}集"
        }

        item.parentIndexNumber != null -> "第${item.parentIndexNumber}季"
        item.indexNumber != null -> "第${item.indexNumber}集"
        else -> null
    }

    val title = seriesName ?: itemName ?: "(未命名)"
    // The item name is added only when it differs from the series name ignoring case, so a movie
    // whose seriesName equals its name does not repeat itself; with no extra detail the year is
    // used, then a fixed label.
    val subtitle = when {
        seriesName != null && itemName != null && !itemName.equals(seriesName, ignoreCase = true) && seasonEpisode != null -> {
            "$seasonEpisode · $itemName"
        }

        seriesName != null && itemName != null && !itemName.equals(seriesName, ignoreCase = true) -> itemName
        seasonEpisode != null -> seasonEpisode
        else -> item.productionYear?.toString() ?: "继续播放"
    }

    return ResumeBannerText(title = title, subtitle = subtitle)
}

internal fun buildHomeLibraryName(view: BaseItemDto): String {
    return view.name?.trim()?.takeIf { it.isNotBlank() } ?: "媒体库"
}

internal fun buildHomeLatestRowTitle(view: BaseItemDto): String {
    return "${buildHomeLibraryName(view)} · 最新入库"
}

/**
 * The count line uses the view's positive childCount with a unit picked by collection type (for
 * example 12 in a music view gives "12" plus the album unit); a zero or null count falls back to
 * buildLibraryViewMeta and then to a fixed label if that is blank.
 */
internal fun buildHomeLibraryShowcaseText(view: BaseItemDto): HomeLibraryShowcaseText {
    val name = buildHomeLibraryName(view)
    val collectionType = view.collectionType?.trim()?.lowercase(Locale.US)
    val childUnit = when (collectionType) {
        "music" -> "张"
        "playlists", "boxsets" -> "组"
        else -> "部"
    }
    val meta = view.childCount
        ?.takeIf { it > 0 }
        ?.let { "$it $childUnit" }
        ?: buildLibraryViewMeta(view).ifBlank { "内容分区" }
    val description = when (collectionType) {
        "movies" -> "电影 / 幕后 / 花絮"
        "tvshows" -> "电视剧 / 迷你剧"
        "boxsets" -> "合集 / 特别篇 / 归档"
        "music" -> "专辑 / 演唱会 / 原声"
        "musicvideos" -> "现场 / MV / 纪录短片"
        "homevideos" -> "视频 / 家庭录像 / 收藏"
        else -> mediaCollectionLabel(view)?.let { "$it / 最近内容" } ?: "快速进入 $name"
    }
    return HomeLibraryShowcaseText(
        title = name,
        count = meta,
        note = description
    )
}

/**
 * With no item the hero shows only library-level placeholder text; otherwise text is derived from
 * the item, always falling back to the library name so no field is blank.
 */
internal fun buildHomeHeroText(view: BaseItemDto, item: BaseItemDto?): HomeHeroText {
    val library = buildHomeLibraryName(view)
    if (item == null) {
        return HomeHeroText(
            libraryName = library,
            title = library,
            subtitle = "$library · 最新内容",
            description = "进入 $library 浏览最新入库内容。",
            meta = listOf(library)
        )
    }

    val title = item.name?.trim()?.takeIf { it.isNotBlank() } ?: library
    // Episodes use the series name plus the resume-banner subtitle, deduplicated; e.g. series
    // "Show", season 2, episode 5, name "Pilot" yields "Show" followed by the season/episode label
    // and "Pilot".
    val meta = if (item.type.equals("Episode", ignoreCase = true)) {
        val seriesName = item.seriesName?.trim()
        listOf(seriesName.orEmpty(), buildResumeBannerText(item).subtitle)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
            .ifBlank { library }
    } else {
        // Other items show genre, year and runtime; if all are missing, buildMediaCardMeta, then
        // the collection label, then the library name are tried in turn.
        val genre = item.genres?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: mediaCollectionLabel(item)
        val year = item.productionYear?.toString()
        val runtime = formatRuntime(item.runTimeTicks)
        val cardMeta = listOf(genre, year, runtime)
            .filterNotNull()
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        cardMeta.ifBlank { buildMediaCardMeta(item).ifBlank { mediaCollectionLabel(item) ?: library } }
    }

    val overview = item.overview?.trim()?.takeIf { it.isNotBlank() } ?: "$library · 最新入库"
    // Tags are collected in priority order and trimmed to the first three distinct values, so the
    // library name, added last, appears only when fewer than three earlier tags exist.
    val tags = buildList {
        formatRatingBadge(item.communityRating)?.let(::add)
        item.officialRating?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
        item.genres?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
        item.productionYear?.toString()?.let(::add)
        formatRuntime(item.runTimeTicks)?.let(::add)
        add(library)
    }
        .distinct()
        .take(3)
        .ifEmpty { listOf(library) }

    return HomeHeroText(
        libraryName = library,
        title = title,
        subtitle = meta,
        description = overview,
        meta = tags
    )
}

/**
 * Prefers the server's played percentage, scaled and clamped, so 45.0 gives 0.45 and 150 gives
 * 1.0; NaN or infinite values fall through to the tick ratio.
 */
internal fun resumeProgressFraction(item: BaseItemDto): Float {
    val percentage = item.userData?.playedPercentage
    if (percentage != null && !percentage.isInfinite() && !percentage.isNaN()) {
        return (percentage / 100.0).toFloat().coerceIn(0f, 1f)
    }

    val positionTicks = item.userData?.playbackPositionTicks ?: 0L
    val runtimeTicks = item.runTimeTicks ?: 0L
    // Tick fallback divides position by runtime, e.g. 3,000 of 12,000 ticks gives 0.25; a missing
    // or zero value on either side yields 0.
    if (positionTicks > 0L && runtimeTicks > 0L) {
        return (positionTicks.toDouble() / runtimeTicks.toDouble()).toFloat().coerceIn(0f, 1f)
    }
    return 0f
}

/**
 * Returns copies with overview truncated so hero lists kept in cache carry less text; other fields
 * are unchanged.
 */
internal fun compactHeroItems(items: List<BaseItemDto>): List<BaseItemDto> {
    return items.map { item ->
        item.copy(
            overview = item.overview?.take(HERO_OVERVIEW_MAX_CHARS)
        )
    }
}

/**
 * True when the first backdrop tag is present and non-blank; later backdrop tags are not
 * considered.
 */
private fun BaseItemDto.hasHomeHeroBackdrop(): Boolean {
    return !backdropImageTags?.firstOrNull().isNullOrBlank()
}

/**
 * The dedicated primaryImageTag wins over the "Primary" entry in imageTags, matching the lookup
 * heroImageUrl uses.
 */
private fun BaseItemDto.hasHomeHeroPrimary(): Boolean {
    return !(primaryImageTag ?: imageTags?.get("Primary")).isNullOrBlank()
}

/**
 * An item passes exactly when heroImageUrl can produce a non-null URL for it, since both check the
 * same backdrop and primary tags.
 */
internal fun isUsableHomeHeroItem(item: BaseItemDto): Boolean {
    return item.hasHomeHeroBackdrop() || item.hasHomeHeroPrimary()
}

/**
 * Deduplicates by id keeping the first occurrence, then stably orders backdrop items before
 * primary-only items, drops items with neither image, and caps the count at maxItemsPerView,
 * treated as at least 1.
 */
internal fun prepareHomeHeroItems(
    items: List<BaseItemDto>,
    maxItemsPerView: Int
): List<BaseItemDto> {
    return compactHeroItems(items)
        .asSequence()
        .distinctBy { it.id }
        .sortedByDescending { item ->
            when {
                item.hasHomeHeroBackdrop() -> 2
                item.hasHomeHeroPrimary() -> 1
                else -> 0
            }
        }
        .filter(::isUsableHomeHeroItem)
        .take(maxItemsPerView.coerceAtLeast(1))
        .toList()
}

/**
 * Returns every view once with the selected one moved to the front and the rest in original order;
 * an out-of-range index leaves the original order unchanged.
 */
internal fun buildPrioritizedHeroPrefetchViews(
    views: List<BaseItemDto>,
    selectedViewIndex: Int
): List<BaseItemDto> {
    val orderedViews = mutableListOf<BaseItemDto>()
    views.getOrNull(selectedViewIndex)?.let(orderedViews::add)
    views.forEachIndexed { index, view ->
        if (index != selectedViewIndex) {
            orderedViews += view
        }
    }
    return orderedViews
}

/**
 * Picks only the selected view and its immediate neighbours, next before previous; e.g. index 0 of
 * three views gives views 0 and 1, and duplicate ids are dropped.
 */
internal fun buildBootstrapHeroPrefetchViews(
    views: List<BaseItemDto>,
    selectedViewIndex: Int
): List<BaseItemDto> {
    return buildList {
        views.getOrNull(selectedViewIndex)?.let(::add)
        views.getOrNull(selectedViewIndex + 1)?.let(::add)
        views.getOrNull(selectedViewIndex - 1)?.let(::add)
    }.distinctBy { it.id }
}

/**
 * Views keep their input order and those with no usable cached items are skipped; maxEntries below
 * 1 is treated as 1.
 */
internal fun buildHomeHeroEntries(
    views: List<BaseItemDto>,
    heroCache: Map<String, CachedHeroItems>,
    maxEntries: Int
): List<HomeHeroEntry> {
    val safeMaxEntries = maxEntries.coerceAtLeast(1)
    if (views.isEmpty()) {
        return emptyList()
    }

    val itemsPerView = views.associateWith { view ->
        prepareHomeHeroItems(heroCache[view.id]?.items.orEmpty(), safeMaxEntries)
    }
    val orderedViews = itemsPerView.filterValues { it.isNotEmpty() }.toList()
    val seenIds = LinkedHashSet<String>()
    val entries = mutableListOf<HomeHeroEntry>()
    // Round-robin across views: one item per view at each depth.
    var depth = 0
    // With views A [a1, a2] and B [b1] and a cap of 6, the loop emits a1, b1 at depth 0 and a2 at
    // depth 1, then stops when depth 2 adds nothing.
    while (entries.size < safeMaxEntries && orderedViews.isNotEmpty()) {
        var addedAtDepth = false
        orderedViews.forEach { (view, items) ->
            if (entries.size >= safeMaxEntries) return@forEach
            val candidate = items.getOrNull(depth) ?: return@forEach
            // An item already taken from another view is skipped; if every candidate at a depth is
            // a repeat, the loop ends even if deeper items exist.
            if (seenIds.add(candidate.id)) {
                addedAtDepth = true
                entries += HomeHeroEntry(view = view, item = candidate)
            }
        }
        if (!addedAtDepth) break
        depth += 1
    }
    return entries.takeIf { it.isNotEmpty() }?.take(safeMaxEntries).orEmpty()
}

/**
 * Concatenates the two lists with preferred items first, keeping the first occurrence of each id
 * and stopping at maxItems, treated as at least 1.
 */
internal fun mergeHomeHeroItems(
    preferredItems: List<BaseItemDto>,
    fallbackItems: List<BaseItemDto>,
    maxItems: Int
): List<BaseItemDto> {
    val safeMaxItems = maxItems.coerceAtLeast(1)
    if (preferredItems.isEmpty() && fallbackItems.isEmpty()) {
        return emptyList()
    }

    val merged = mutableListOf<BaseItemDto>()
    val seenIds = LinkedHashSet<String>()

    preferredItems.forEach { item ->
        if (merged.size >= safeMaxItems) return@forEach
        if (seenIds.add(item.id)) {
            merged += item
        }
    }
    fallbackItems.forEach { item ->
        if (merged.size >= safeMaxItems) return@forEach
        if (seenIds.add(item.id)) {
            merged += item
        }
    }
    return merged
}

/**
 * Returns null when there is no movement or no items, and 0 for a single item; an out-of-range
 * current index is treated as 0.
 */
internal fun resolveNextHomeHeroSlideIndex(currentIndex: Int, itemCount: Int, delta: Int): Int? {
    if (delta == 0 || itemCount <= 0) return null
    if (itemCount == 1) return 0
    val normalizedCurrent = currentIndex.takeIf { it in 0 until itemCount } ?: 0
    // The double modulo keeps negative steps in range: current 0, delta -1 and 4 items gives ((−1
    // % 4) + 4) % 4 = 3.
    return ((normalizedCurrent + delta) % itemCount + itemCount) % itemCount
}

/**
 * Rotation is blocked while any tracked focus area is active; otherwise it needs the rotate
 * interval to have passed since the last interaction.
 */
internal fun canAutoRotateHomeHero(
    autoRotateEnabled: Boolean,
    heroChromeHasFocus: Boolean,
    libraryRowHasFocus: Boolean,
    resumeRowHasFocus: Boolean,
    resumeFirstItemHasFocus: Boolean,
    contentRowsHaveFocus: Boolean,
    lastUserInteractionAtMs: Long,
    nowMs: Long = System.currentTimeMillis()
): Boolean {
    if (!autoRotateEnabled) return false
    if (heroChromeHasFocus) return false
    if (libraryRowHasFocus) return false
    if (resumeRowHasFocus) return false
    if (resumeFirstItemHasFocus) return false
    if (contentRowsHaveFocus) return false
    // A timestamp of zero or less is treated as no recorded interaction, so rotation is allowed at
    // once.
    if (lastUserInteractionAtMs <= 0L) return true
    return nowMs - lastUserInteractionAtMs >= HOME_HERO_AUTO_ROTATE_INTERVAL_MS
}

/**
 * The first hero is always applied; a replacement waits until focus has left hero and rows and the
 * defer window has passed since the last interaction.
 */
internal fun shouldApplyHomeHeroUiUpdate(
    hasDisplayedHero: Boolean,
    heroChromeHasFocus: Boolean,
    heroActionHasFocus: Boolean,
    libraryRowHasFocus: Boolean,
    resumeRowHasFocus: Boolean,
    contentRowsHaveFocus: Boolean,
    lastUserInteractionAtMs: Long,
    nowMs: Long = System.currentTimeMillis()
): Boolean {
    if (!hasDisplayedHero) return true
    if (heroChromeHasFocus) return false
    if (heroActionHasFocus) return false
    if (libraryRowHasFocus) return false
    if (resumeRowHasFocus) return false
    if (contentRowsHaveFocus) return false
    if (lastUserInteractionAtMs <= 0L) return true
    return nowMs - lastUserInteractionAtMs >= HOME_HERO_UI_UPDATE_DEFER_MS
}

/**
 * Creates a default user-data object when none exists so the favorite flag can still be set.
 */
internal fun BaseItemDto.withFavoriteState(isFavorite: Boolean): BaseItemDto {
    return copy(
        userData = (userData ?: UserItemDataDto()).copy(isFavorite = isFavorite)
    )
}

/**
 * Returns the original list instance when no item has the id, so callers can compare by reference
 * to detect a change; every item with a matching id is updated.
 */
internal fun updateFavoriteState(
    items: List<BaseItemDto>,
    itemId: String,
    isFavorite: Boolean
): List<BaseItemDto> {
    var changed = false
    val updated = items.map { item ->
        if (item.id == itemId) {
            changed = true
            item.withFavoriteState(isFavorite)
        } else {
            item
        }
    }
    return if (changed) updated else items
}

/**
 * Backdrop is preferred over primary art; returns null when neither tag is usable.
 */
internal fun heroImageUrl(baseUrl: HttpUrl, item: BaseItemDto, maxWidth: Int): String? {
    val backdropTag = item.backdropImageTags?.firstOrNull()
    val primaryTag = item.primaryImageTag ?: item.imageTags?.get("Primary")
    return when {
        !backdropTag.isNullOrBlank() -> EmbyImages.itemBackdrop(baseUrl, item.id, backdropTag, maxWidth)
        !primaryTag.isNullOrBlank() -> EmbyImages.itemPrimary(baseUrl, item.id, primaryTag, maxWidth)
        else -> null
    }
}

/**
 * Prefers primary art, then thumb; with neither it still returns a primary-image URL built with a
 * null tag, so this never returns null.
 */
internal fun homePosterImageUrl(baseUrl: HttpUrl, item: BaseItemDto, maxWidth: Int): String {
    val primaryTag = item.primaryImageTag ?: item.imageTags?.get("Primary")
    val thumbTag = item.imageTags?.get("Thumb")
    return when {
        !primaryTag.isNullOrBlank() -> EmbyImages.itemPrimary(baseUrl, item.id, primaryTag, maxWidth)
        !thumbTag.isNullOrBlank() -> EmbyImages.itemThumb(baseUrl, item.id, thumbTag, maxWidth)
        else -> EmbyImages.itemPrimary(baseUrl, item.id, null, maxWidth)
    }
}

/**
 * Order is thumb, primary, then backdrop, since the resume banner favours landscape art; the last
 * case builds a thumb URL with a null tag.
 */
internal fun resumeBannerImageUrl(baseUrl: HttpUrl, item: BaseItemDto, maxWidth: Int): String {
    val thumbTag = item.imageTags?.get("Thumb")
    val primaryTag = item.primaryImageTag ?: item.imageTags?.get("Primary")
    val backdropTag = item.backdropImageTags?.firstOrNull()
    return when {
        !thumbTag.isNullOrBlank() -> EmbyImages.itemThumb(baseUrl, item.id, thumbTag, maxWidth)
        !primaryTag.isNullOrBlank() -> EmbyImages.itemPrimary(baseUrl, item.id, primaryTag, maxWidth)
        !backdropTag.isNullOrBlank() -> EmbyImages.itemBackdrop(baseUrl, item.id, backdropTag, maxWidth)
        else -> EmbyImages.itemThumb(baseUrl, item.id, null, maxWidth)
    }
}

// Tries newest-first, then by name, then an unfiltered unsorted listing.
internal suspend fun fetchHomeRowItems(
    api: EmbyApi,
    userId: String,
    view: BaseItemDto,
    pageSize: Int = HOME_ROW_PAGE_SIZE
): ItemsResult {
    // The same field list is requested by all three attempts so every fallback returns comparable
    // items.
    val fields = "ImageTags,PrimaryImageAspectRatio,Genres,CommunityRating,ProductionYear,RunTimeTicks,UserData"
    val includeItemTypes = includeTypesForView(view)
    return try {
        api.getItems(
            userId = userId,
            parentId = view.id,
            recursive = true,
            includeItemTypes = includeItemTypes,
            sortBy = "DateCreated",
            sortOrder = "Descending",
            startIndex = 0,
            limit = pageSize,
            fields = fields
        )
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        try {
            api.getItems(
                userId = userId,
                parentId = view.id,
                recursive = true,
                includeItemTypes = includeItemTypes,
                sortBy = "SortName",
                sortOrder = "Ascending",
                startIndex = 0,
                limit = pageSize,
                fields = fields
            )
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // This last attempt drops the type filter and sorting; its failure is not caught and
            // reaches the caller.
            api.getItems(
                userId = userId,
                parentId = view.id,
                recursive = true,
                startIndex = 0,
                limit = pageSize,
                fields = fields
            )
        }
    }
}

/**
 * First uses the dedicated resume endpoint, then a generic query filtered to resumable items, then
 * the most recently played items of any state.
 */
internal suspend fun fetchRecentResumableItems(api: EmbyApi, userId: String): ItemsResult {
    return try {
        api.getResumeItems(
            userId = userId,
            limit = HOME_RECENT_LIMIT,
            fields = HOME_RECENT_FIELDS,
            includeItemTypes = "Movie,Episode",
            mediaTypes = "Video",
            enableImages = true,
            enableUserData = true,
            imageTypeLimit = 1
        )
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        try {
            api.getItems(
                userId = userId,
                recursive = true,
                filters = "IsResumable",
                limit = HOME_RECENT_LIMIT,
                fields = HOME_RECENT_FIELDS
            )
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // The final attempt throws only on cancellation; any other failure yields an empty
            // ItemsResult.
            try {
                api.getItems(
                    userId = userId,
                    recursive = true,
                    sortBy = "DatePlayed",
                    sortOrder = "Descending",
                    limit = HOME_RECENT_LIMIT,
                    fields = HOME_RECENT_FIELDS
                )
            } catch (e: Exception) {
                rethrowIfCancellation(e)
                ItemsResult()
            }
        }
    }
}

/**
 * Asks for played items newest first; the fallback drops the IsPlayed filter but keeps the order,
 * and a second failure yields an empty result.
 */
internal suspend fun fetchRecentPlayedItems(api: EmbyApi, userId: String): ItemsResult {
    return try {
        api.getItems(
            userId = userId,
            recursive = true,
            filters = "IsPlayed",
            sortBy = "DatePlayed",
            sortOrder = "Descending",
            limit = HOME_RECENT_LIMIT,
            fields = HOME_RECENT_FIELDS
        )
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        try {
            api.getItems(
                userId = userId,
                recursive = true,
                sortBy = "DatePlayed",
                sortOrder = "Descending",
                limit = HOME_RECENT_LIMIT,
                fields = HOME_RECENT_FIELDS
            )
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            ItemsResult()
        }
    }
}

// Keeps the most recently played item per series / season / item group.
internal fun mergeRecentPlaybackItems(
    resumable: ItemsResult,
    played: ItemsResult,
    limit: Int = HOME_RECENT_LIMIT
): ItemsResult {
    // sourceOrder counts across both sources, so resumable items always rank before played items
    // with the same timestamp.
    data class RankedRecentPlayback(
        val item: BaseItemDto,
        val sourceOrder: Int,
        val lastPlayedMs: Long
    )

    val mergedByGroup = linkedMapOf<String, RankedRecentPlayback>()
    var sourceOrder = 0

    fun append(source: List<BaseItemDto>) {
        source
            .filter { it.id.isNotBlank() && it.isFolder != true && !it.type.equals("Folder", ignoreCase = true) }
            .forEach { item ->
                val ranked = RankedRecentPlayback(
                    item = item,
                    sourceOrder = sourceOrder++,
                    lastPlayedMs = recentPlaybackTimestampMs(item)
                )
                val key = recentPlaybackGroupKey(item)
                val current = mergedByGroup[key]
                // A newer item replaces the group's current one; e.g. an episode of a series
                // resumed at T1 loses to another of its episodes from the played list at a later
                // T2.
                if (current == null || ranked.lastPlayedMs > current.lastPlayedMs || (ranked.lastPlayedMs == current.lastPlayedMs && ranked.sourceOrder < current.sourceOrder)) {
                    mergedByGroup[key] = ranked
                }
            }
    }

    append(resumable.items)
    append(played.items)

    // Groups are ordered newest first, ties by source order, then cut to limit; items without a
    // parsable date sort last.
    val items = mergedByGroup.values
        .sortedWith(compareByDescending<RankedRecentPlayback> { it.lastPlayedMs }.thenBy { it.sourceOrder })
        .map { it.item }
        .take(limit)
    return ItemsResult(items = items, totalRecordCount = items.size, startIndex = 0)
}

/**
 * Episodes group by series id, then lowercased series name, then parent id; everything else groups
 * by its own id. The prefixes keep the key spaces from colliding.
 */
private fun recentPlaybackGroupKey(item: BaseItemDto): String {
    val type = item.type?.trim()?.lowercase(Locale.US).orEmpty()
    if (type == "episode") {
        item.seriesId?.trim()?.takeIf { it.isNotBlank() }?.let { return "series:$it" }
        item.seriesName?.trim()?.takeIf { it.isNotBlank() }?.lowercase(Locale.US)?.let { return "series-name:$it" }
        item.parentId?.trim()?.takeIf { it.isNotBlank() }?.let { return "season:$it" }
    }
    return "item:${item.id}"
}

private fun recentPlaybackTimestampMs(item: BaseItemDto): Long {
    return parseRecentPlaybackTimestampMs(item.userData?.lastPlayedDate)
}

/**
 * Missing, blank or unparsable dates become Long.MIN_VALUE so they compare older than any real
 * timestamp; Instant.parse is tried first, then OffsetDateTime.
 */
private fun parseRecentPlaybackTimestampMs(raw: String?): Long {
    val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return Long.MIN_VALUE
    return runCatching { Instant.parse(value).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .getOrDefault(Long.MIN_VALUE)
}

/**
 * Uses the view's own primary, backdrop or thumb art first; only then the fallback item's hero
 * image, which can be null, and with no fallback a primary URL with a null tag.
 */
internal fun viewCoverUrl(baseUrl: HttpUrl, view: BaseItemDto, fallback: BaseItemDto?, maxWidth: Int): String? {
    val primaryTag = view.primaryImageTag ?: view.imageTags?.get("Primary")
    val backdropTag = view.backdropImageTags?.firstOrNull()
    val thumbTag = view.imageTags?.get("Thumb")
    return when {
        !primaryTag.isNullOrBlank() -> EmbyImages.itemPrimary(baseUrl, view.id, primaryTag, maxWidth)
        !backdropTag.isNullOrBlank() -> EmbyImages.itemBackdrop(baseUrl, view.id, backdropTag, maxWidth)
        !thumbTag.isNullOrBlank() -> EmbyImages.itemThumb(baseUrl, view.id, thumbTag, maxWidth)
        fallback != null -> heroImageUrl(baseUrl, fallback, maxWidth)
        else -> EmbyImages.itemPrimary(baseUrl, view.id, null, maxWidth)
    }
}

/**
 * Returns the raw cached list without the filtering and capping that prepareHomeHeroItems applies;
 * an unknown view id gives an empty list.
 */
internal fun heroItemsForView(
    heroCache: Map<String, CachedHeroItems>,
    viewId: String
): List<BaseItemDto> {
    return heroCache[viewId]?.items.orEmpty()
}

/**
 * Null when there is no entry or its item has neither backdrop nor primary art.
 */
internal fun homeHeroBackgroundUrl(
    baseUrl: HttpUrl,
    heroEntry: HomeHeroEntry?,
    maxWidth: Int
): String? {
    return heroEntry?.item?.let { heroImageUrl(baseUrl, it, maxWidth) }
}
