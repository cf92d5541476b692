/*
 * Helpers for paging, caching, sorting and titling a library grid. The keys, sort parsing and
 * cycling, and item merging are pure functions. The load-more gate and failure marker work
 * together on LibraryItemsPayload: a failure keeps hasMore true but sets an error message, and
 * that message blocks further automatic attempts until it is cleared.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.emby.BaseItemDto
import java.util.ArrayList
import java.util.LinkedHashSet
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val LIBRARY_LOAD_MORE_LOG_TAG = "LibraryPaging"

internal const val LIBRARY_LOAD_MORE_RETRY_DELAY_MS = 450L

internal const val LIBRARY_LOAD_MORE_RETRY_DELAY_FALLBACK_MS = 900L

/**
 * Ten minutes, or 600,000 ms.
 */
internal const val LIBRARY_CACHE_TTL_MS = 10 * 60 * 1000L

internal const val LIBRARY_CACHE_STORE_LIMIT = 180

/**
 * Keyed only by server, user and parent, so one sort choice applies to a library whatever its
 * server URL.
 */
internal fun buildLibrarySortPrefKey(
    serverId: String,
    userId: String,
    parentId: String
): String = "${serverId}|${userId}|${parentId}"

internal fun buildLibraryCacheKey(
    serverId: String,
    serverBaseUrl: String,
    userId: String,
    parentId: String,
    sortField: String,
    sortOrder: String
): String {
    // The URL is trimmed and lowercased so case or whitespace variants share one cache entry; the
    // other parts are used verbatim.
    val normalizedServerBaseUrl = serverBaseUrl
        .trim()
        .lowercase()
    return buildString {
        append(serverId)
        append("|")
        append(normalizedServerBaseUrl)
        append("|")
        append(userId)
        append("|")
        append(parentId)
        append("|")
        append(sortField)
        append("|")
        append(sortOrder)
    }
}

/**
 * Matches apiValue ignoring case; a null or unknown value falls back to NAME.
 */
internal fun parseSortField(raw: String?): LibrarySortField =
    LibrarySortField.values().firstOrNull { field ->
        field.apiValue.equals(raw, ignoreCase = true)
    } ?: LibrarySortField.NAME

/**
 * A null or unknown value falls back to ASC.
 */
internal fun parseSortOrder(raw: String?): LibrarySortOrder =
    LibrarySortOrder.values().firstOrNull { order ->
        order.apiValue.equals(raw, ignoreCase = true)
    } ?: LibrarySortOrder.ASC

/**
 * Each pattern is applied once, in order, so only one leading and one trailing label of each kind
 * is removed; a title that is only a label ends blank and gets the fallback.
 */
internal fun cleanLibraryHeaderTitle(raw: String?): String {
    val normalized = raw?.trim().orEmpty()
    val fallback = "媒体库"
    if (normalized.isBlank()) return fallback
    // Strip leading and trailing series labels (with optional separator) from the title.
    return normalized
        .replace(Regex("^电视剧\\s*[·:：-]?\\s*"), "")
        .replace(Regex("^剧集\\s*[·:：-]?\\s*"), "")
        .replace(Regex("\\s*[·:：-]?\\s*电视剧$"), "")
        .replace(Regex("\\s*[·:：-]?\\s*剧集$"), "")
        .trim()
        .ifBlank { fallback }
}

internal fun resolveLibraryGridVisualConfig(): LibraryGridVisualConfig =
    LibraryGridVisualConfig(
        aspectRatio = 2f / 3f,
        titleMaxLines = 1,
        posterOwnsFocusFrame = true,
        bringEntireCardIntoViewOnFocus = true
    )

/**
 * Cycles NAME → PREMIERE → ADDED → NAME.
 */
internal fun LibrarySortField.next(): LibrarySortField = when (this) {
    LibrarySortField.NAME -> LibrarySortField.PREMIERE
    LibrarySortField.PREMIERE -> LibrarySortField.ADDED
    LibrarySortField.ADDED -> LibrarySortField.NAME
}

internal fun LibrarySortOrder.next(): LibrarySortOrder = when (this) {
    LibrarySortOrder.ASC -> LibrarySortOrder.DESC
    LibrarySortOrder.DESC -> LibrarySortOrder.ASC
}

/**
 * Deduplicates by id on the Default dispatcher. The first occurrence wins and existing items keep
 * their order ahead of new ones, so a page that overlaps the previous one adds only unseen ids.
 */
internal suspend fun mergeDistinctLibraryItems(
    existing: List<BaseItemDto>,
    incoming: List<BaseItemDto>
): List<BaseItemDto> = withContext(Dispatchers.Default) {
    // Capacity is twice the combined size, with a minimum of 32.
    val mergedIds = LinkedHashSet<String>(
        (existing.size + incoming.size)
            .coerceAtLeast(16) * 2
    )
    val mergedItems = ArrayList<BaseItemDto>(existing.size + incoming.size)
    existing.forEach { item ->
        if (mergedIds.add(item.id)) {
            mergedItems += item
        }
    }
    incoming.forEach { item ->
        if (mergedIds.add(item.id)) {
            mergedItems += item
        }
    }
    mergedItems
}

internal fun shouldAttemptLibraryLoadMore(
    payload: LibraryItemsPayload?,
    lastVisibleIndex: Int,
    pageLoadThreshold: Int
): Boolean {
    // No load is attempted while one is running, once the server reports no more items, or while a
    // previous failure is still shown.
    if (payload == null) return false
    if (payload.loadingMore || !payload.hasMore) return false
    if (!payload.loadMoreErrorMessage.isNullOrBlank()) return false
    // With 100 items and a threshold of 12, loading starts once index 88 is visible; with fewer
    // items than the threshold, any visible index qualifies.
    val trigger_index = (payload.items.size - pageLoadThreshold).coerceAtLeast(0)
    return lastVisibleIndex >= trigger_index
}

internal fun fallbackLibraryPageSize(
    requestedLimit: Int,
    constrainedDevice: Boolean
): Int {
    val sanitized_limit = requestedLimit.coerceAtLeast(1)
    val soft_floor = if (constrainedDevice) 24 else 48
    // Two thirds of the request, raised to the floor and then capped at the request. For 60 it
    // gives 48 (40 raised), or 40 on a constrained device; for 30 the cap gives 30.
    val derived = (sanitized_limit * 2) / 3
    return derived.coerceAtLeast(soft_floor).coerceAtMost(sanitized_limit)
}

/**
 * hasMore stays true so paging can resume, while the error message stops
 * shouldAttemptLibraryLoadMore from retrying on its own.
 */
internal fun markLibraryLoadMoreFailure(
    payload: LibraryItemsPayload,
    message: String
): LibraryItemsPayload = payload.copy(
    hasMore = true,
    loadingMore = false,
    loadMoreErrorMessage = message.ifBlank { "加载更多失败" }
)

internal fun defaultLibraryPageSize(): Int = DeviceProfile.libraryPageSize()

internal fun defaultLibraryPrefetchThreshold(): Int = DeviceProfile.libraryPrefetchThreshold()

/**
 * Records that the field control should regain focus, then advances the field one step. The
 * in-projection accepts state of any supertype of SortFocusTarget.
 */
internal fun toggleSortField(
    pendingSortFocusTarget: MutableState<in SortFocusTarget>,
    sortField: MutableState<LibrarySortField>
) {
    pendingSortFocusTarget.value = SortFocusTarget.FIELD
    sortField.value = sortField.value.next()
}

internal fun toggleSortOrder(
    pendingSortFocusTarget: MutableState<in SortFocusTarget>,
    sortOrder: MutableState<LibrarySortOrder>
) {
    pendingSortFocusTarget.value = SortFocusTarget.ORDER
    sortOrder.value = sortOrder.value.next()
}
