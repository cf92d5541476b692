/*
 * Wraps a server-list reply; missing fields decode as ok, no active id, empty items.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogServersResponse(
    val ok: Boolean = true,
    val activeServerId: String? = null,
    val items: List<RemoteCatalogServer> = emptyList(),
    val error: String? = null,
)
