/*
 * Decodes a list of source options for one required itemId; any missing ok, items or error field
 * takes its default.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogSourcesResponse(
    val ok: Boolean = true,
    val itemId: String,
    val items: List<RemoteSourceOption> = emptyList(),
    val error: String? = null,
)
