/*
 * Loads the episodes under an episode's parent and re-sorts them locally with the same comparator
 * chain used for child episodes.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ItemsResult

// Other episodes under the same parent as the given episode, in season/episode order.
internal suspend fun fetchEpisodeSiblings(item: BaseItemDto, api: EmbyApi, userId: String): ItemsResult? {
    // An item that is not an episode, or whose parent id is null or blank, yields null before any
    // request is made.
    if (item.type != "Episode") return null
    val seasonId = item.parentId ?: return null
    if (seasonId.isBlank()) return null
    val result = api.getItems(
        userId = userId, parentId = seasonId, recursive = false, includeItemTypes = "Episode",
        sortBy = "ParentIndexNumber,IndexNumber,SortName", sortOrder = "Ascending",
        fields = "ImageTags,PrimaryImageAspectRatio,BackdropImageTags,UserData,IndexNumber,ParentIndexNumber,SeriesName,ProductionYear,RunTimeTicks,Overview,CommunityRating",
    )
    // The local sort keeps the order independent of whether the server honoured SortBy.
    return result.copy(items = result.items.sortedWith(
        compareBy<BaseItemDto>(EpisodeSeasonSortKey).thenBy(SeasonEpisodeIndexOrder)
            .thenBy(SeasonEpisodeNameOrder).thenBy(SeasonEpisodeIdOrder),
    ))
}
