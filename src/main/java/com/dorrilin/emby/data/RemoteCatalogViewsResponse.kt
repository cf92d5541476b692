/*
 * Decodes catalog items; a missing ok defaults to true and missing items to an empty list.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogViewsResponse(
    val ok: Boolean = true,
    val items: List<RemoteCatalogItem> = emptyList(),
    val error: String? = null,
)
