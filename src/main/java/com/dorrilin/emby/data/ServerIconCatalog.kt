/*
 * Holds icon items with their source URL; Empty has a blank URL and no items.
 */
package com.dorrilin.emby.data

data class ServerIconCatalog(
    val sourceUrl: String,
    val items: List<ServerIconItem>,
) {
    companion object {
        val Empty = ServerIconCatalog(sourceUrl = "", items = emptyList())
    }
}
