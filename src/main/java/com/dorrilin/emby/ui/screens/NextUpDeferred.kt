package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi

/**
 * Next Up episode, only for Series. Requests only the fields the widget needs:
 *   UserData          → played state
 *   IndexNumber       → episode number
 *   ParentIndexNumber → season number
 *   SeriesName        → main label
 */
suspend fun nextUpDeferred(
    item: BaseItemDto,
    api: EmbyApi,
    userId: String,
    itemId: String
): BaseItemDto? {
    // Items that are not Series return null without any server call.
    if (item.type != "Series") return null
    val result = api.getNextUpEpisodes(
        userId = userId,
        seriesId = itemId,
        limit = 1,
        fields = "UserData,IndexNumber,ParentIndexNumber,SeriesName"
    )
    // With limit = 1 there is at most one episode; an empty result gives null.
    return result.items.firstOrNull()
}
