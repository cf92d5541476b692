/*
 * Lists the episodes that belong with a given item. An episode resolves to its parent, a series is
 * queried recursively, and any other id is listed directly. Results are sorted by parent index
 * number, then index number, then name, and anything whose type is not Episode is dropped before
 * mapping.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.RemoteCatalogItemsResponse

internal class EpisodeCatalogFetch(
    private val ctx: AppContainer.RemoteApiContext,
    private val id: String,
    private val container: AppContainer,
) {
    suspend operator fun invoke(): RemoteCatalogItemsResponse {
        val item = ctx.api.getItem(ctx.session.userId, id)
        // A null type becomes "", which matches neither branch, so the id is listed
        // non-recursively as given.
        val t = item.type?.trim().orEmpty()
        // An episode is listed through its parent; anything else through itself.
        val seriesId = if (t.equals("Episode", ignoreCase = true)) {
            // If the episode has no usable parentId, its own id is used; for example, a parentId
            // of " " trims to blank, so seriesId equals id.
            item.parentId?.trim()?.takeIf { it.isNotBlank() } ?: id
        } else {
            id
        }
        // A series holds its episodes inside seasons, so it needs a recursive listing.
        val isSeries = t.equals("Series", ignoreCase = true)
        val response = ctx.api.getItems(
            userId = ctx.session.userId,
            parentId = seriesId,
            recursive = isSeries,
            includeItemTypes = "Episode",
            sortBy = "ParentIndexNumber,IndexNumber,SortName",
            sortOrder = "Ascending",
            limit = 1000,
            fields = "ImageTags,PrimaryImageTag,PrimaryImageAspectRatio,Overview,RunTimeTicks,ProductionYear,IndexNumber,ParentIndexNumber,SeriesName,ParentId,CollectionType,MediaType",
        )
        // The type is checked again here, and filterBrowsableItems is not applied, unlike in the
        // other catalog fetches.
        val episodes = response.items.filter { it.type.equals("Episode", ignoreCase = true) }
        val list = episodes.map { container.mapToRemoteCatalogItem(it) }
        return RemoteCatalogItemsResponse(
            ok = true,
            parentId = seriesId,
            title = "选集",
            items = list
        )
    }
}
