/*
 * Runs a recursive search over the user's library for movies, series and episodes matching q,
 * capped at 160 results. It then filters and maps them the same way as the catalog listings and
 * returns them under a fixed title.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.RemoteCatalogItemsResponse

internal class CatalogSearchFetch(
    private val ctx: AppContainer.RemoteApiContext,
    private val q: String,
    private val container: AppContainer,
) {
    suspend operator fun invoke(): RemoteCatalogItemsResponse {
        val response = ctx.api.getItems(
            userId = ctx.session.userId,
            recursive = true,
            searchTerm = q,
            includeItemTypes = "Movie,Series,Episode",
            sortBy = "SortName",
            sortOrder = "Ascending",
            limit = 160,
            fields = "ImageTags,PrimaryImageTag,PrimaryImageAspectRatio,Overview,RunTimeTicks,ProductionYear,IndexNumber,ParentIndexNumber,SeriesName,ParentId,CollectionType,MediaType",
        )
        // Filtering happens before mapping, so the list can hold fewer items than the server
        // returned.
        val list = container.filterBrowsableItems(response.items).map { container.mapToRemoteCatalogItem(it) }
        return RemoteCatalogItemsResponse(
            ok = true,
            title = "搜索结果",
            items = list
        )
    }
}
