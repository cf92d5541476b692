/*
 * Serializable icon search result; every field except ok has a default, so missing keys still
 * decode.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class IconSearchResponse(
    val ok: Boolean,
    val sourceUrl: String? = null,
    val total: Int = 0,
    val error: String? = null,
    val items: List<IconSearchItem> = emptyList()
)
