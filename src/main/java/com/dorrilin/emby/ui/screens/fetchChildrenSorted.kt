/*
 * Fetches the direct children of one parent item, limited to a single item type, and returns them
 * in a stable order. The server is asked to sort, then seasons and episodes are sorted again
 * locally, so the order does not depend on the server.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ItemsResult

internal suspend fun fetchChildrenSorted(childInclude: String?, api: EmbyApi, userId: String, parentId: String): ItemsResult? {
    // A null type yields null without calling the API at all.
    childInclude ?: return null
    // For example "Season" asks for IndexNumber then SortName; any type other than Season or
    // Episode falls back to SortName alone.
    val sortBy = when (childInclude) {
        "Season" -> "IndexNumber,SortName"
        "Episode" -> "ParentIndexNumber,IndexNumber,SortName"
        else -> "SortName"
    }
    val result = api.getItems(
        userId = userId, parentId = parentId, recursive = false, includeItemTypes = childInclude,
        sortBy = sortBy, sortOrder = "Ascending",
        fields = "ImageTags,PrimaryImageAspectRatio,UserData,IndexNumber,ParentIndexNumber,SeriesName,ProductionYear,RunTimeTicks,Overview,ChildCount",
    )
    // Enforce season/episode order locally in case the server ignored SortBy.
    val ordered = when (childInclude) {
        "Season" -> result.items.sortedWith(
            compareBy<BaseItemDto> { it.indexNumber ?: Int.MAX_VALUE }
                .thenBy { it.name?.trim().orEmpty() }.thenBy { it.id },
        )
        "Episode" -> result.items.sortedWith(
            compareBy<BaseItemDto>(EpisodeSeasonSortKey)
                .thenBy(SeasonEpisodeIndexOrder)
                .thenBy(SeasonEpisodeNameOrder).thenBy(SeasonEpisodeIdOrder),
        )
        else -> result.items
    }
    // Only the item list is replaced; every other field of the server result is carried over.
    return result.copy(items = ordered)
}
