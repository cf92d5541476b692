package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ItemsResult

/**
 * Sibling seasons of a Season item (null for other types or without a parent).
 *
 * Sorted by IndexNumber ascending, then name, then id.
 */
suspend fun seasonSiblingsDeferred(
    item: BaseItemDto,
    api: EmbyApi,
    userId: String
): ItemsResult? {
    if (item.type != "Season") return null
    val parentId = item.parentId ?: return null
    // A blank parent id is treated the same as a missing one.
    if (parentId.isBlank()) return null
    val sibs = api.getItems(
        userId = userId,
        parentId = parentId,
        includeItemTypes = "Season",
        recursive = false,
        sortBy = "IndexNumber,SortName",
        sortOrder = "Ascending",
        fields = "ImageTags,PrimaryImageAspectRatio,UserData,IndexNumber,ParentIndexNumber,SeriesName,ProductionYear,RunTimeTicks,Overview,ChildCount"
    )
    // Sorted again locally. Seasons without an index number go last, names are trimmed before
    // comparing, and id breaks any remaining ties so the order is deterministic.
    return sibs.copy(
        items = sibs.items.sortedWith(
            compareBy<com.dorrilin.emby.emby.BaseItemDto>(
                { it.indexNumber ?: Int.MAX_VALUE },
                { it.name?.trim() ?: "" },
                { it.id }
            )
        )
    )
}
