/*
 * Builds a catalog listing for a remote client. With no parent id it returns the user's top-level
 * views; otherwise it returns the browsable children of one folder. Both paths pass server items
 * through container.filterBrowsableItems and then container.mapToRemoteCatalogItem, so
 * AppContainer decides what is shown. For a folder, a non-recursive listing runs first, and a
 * recursive movie and series query runs only when that listing yields nothing browsable.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.RemoteCatalogItemsResponse

internal class CatalogItemsFetch(
    private val parentId: String?,
    private val ctx: AppContainer.RemoteApiContext,
    private val container: AppContainer,
) {
    /**
     * Errors from getViews or getItems reach the caller; only the title lookup is guarded.
     */
    suspend operator fun invoke(): RemoteCatalogItemsResponse {
        val pid = parentId
        if (pid == null) {
            val root = ctx.api.getViews(
                ctx.session.userId,
                fields = "CollectionType,ImageTags,PrimaryImageTag,PrimaryImageAspectRatio"
            )
            val items = container.filterBrowsableItems(root.items)
            return RemoteCatalogItemsResponse(
                ok = true,
                parentId = null,
                title = "媒体库",
                items = items.map { container.mapToRemoteCatalogItem(it) }
            )
        }

        // A failed lookup or a blank name leaves the title null instead of failing the listing;
        // for example, a name of "  " trims to blank and becomes null.
        val parentTitle = runCatching { ctx.api.getItem(ctx.session.userId, pid) }
            .getOrNull()
            ?.name
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // Both queries share this field list, so direct and fallback results carry the same
        // properties.
        val fields = "ImageTags,PrimaryImageTag,PrimaryImageAspectRatio,Overview,RunTimeTicks,ProductionYear,IndexNumber,ParentIndexNumber,SeriesName,ParentId,CollectionType,MediaType"
        val response = ctx.api.getItems(
            userId = ctx.session.userId,
            parentId = pid,
            recursive = false,
            sortBy = "SortName",
            sortOrder = "Ascending",
            limit = 250,
            fields = fields,
        )
        // This is a var because the recursive fallback may replace it.
        var browsable = container.filterBrowsableItems(response.items)
        // No direct browsable children: search the folder recursively for movies and series.
        if (browsable.isEmpty()) {
            val recursive = ctx.api.getItems(
                userId = ctx.session.userId,
                parentId = pid,
                recursive = true,
                includeItemTypes = "Movie,Series",
                sortBy = "SortName",
                sortOrder = "Ascending",
                limit = 300,
                fields = fields,
            )
            // distinctBy keeps the first item for each id, so an id that the recursive query
            // returns twice is listed once.
            browsable = container.filterBrowsableItems(recursive.items).distinctBy { it.id }
        }

        return RemoteCatalogItemsResponse(
            ok = true,
            parentId = pid,
            title = parentTitle,
            items = browsable.map { container.mapToRemoteCatalogItem(it) }
        )
    }
}
