/*
 * Pairs an optional catalog URL with an optional error message.
 */
package com.dorrilin.emby.data

data class IconSearchCatalogSelection(
    val catalogUrl: String? = null,
    val error: String? = null,
)
