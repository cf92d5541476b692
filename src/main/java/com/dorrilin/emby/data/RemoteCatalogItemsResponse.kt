/*
 * Catalog reply model; every field defaults, so an empty JSON object decodes as ok with no items.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogItemsResponse(
    val ok: Boolean = true,
    val parentId: String? = null,
    val title: String? = null,
    val items: List<RemoteCatalogItem> = emptyList(),
    val error: String? = null,
)
