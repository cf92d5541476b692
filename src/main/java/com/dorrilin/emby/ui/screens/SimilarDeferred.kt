package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ItemsResult

/**
 * Similar items. Two endpoints depending on item type.
 *
 * For Person items: Movies and Series this person appears in.
 *
 * For all other items: the similar-items endpoint.
 */
suspend fun similarDeferred(
    item: BaseItemDto,
    api: EmbyApi,
    userId: String,
    itemId: String,
    similarLimit: Int
): ItemsResult? = try {
    // Person items use an item query filtered by person id instead of the similar-items endpoint.
    if (item.type == "Person") {
        // Descending applies to both keys: newest year first, then names in reverse order.
        val r = api.getItems(
            userId = userId,
            personIds = itemId,
            recursive = true,
            includeItemTypes = "Movie,Series",
            sortBy = "ProductionYear,SortName",
            sortOrder = "Descending",
            limit = similarLimit,
            fields = "ImageTags,PrimaryImageAspectRatio,UserData,ProductionYear,RunTimeTicks,IndexNumber,ParentIndexNumber,SeriesName,ChildCount,Overview,CommunityRating"
        )
        // Drop the item itself and Person entries, then duplicates by id.
        r.copy(items = r.items.filter { it.id != itemId && it.type != "Person" }.distinctBy { it.id })
    } else {
        // These results are returned as the server sends them, without the self and duplicate
        // filtering above.
        api.getSimilarItems(
            itemId = itemId,
            userId = userId,
            limit = similarLimit,
            fields = "ImageTags,PrimaryImageAspectRatio,UserData,ProductionYear,RunTimeTicks,IndexNumber,ParentIndexNumber,SeriesName,ChildCount,Overview"
        )
    }
} catch (_: Throwable) {
    null   // any failure yields no similar items
}
