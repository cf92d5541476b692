/*
 * Serializable snapshot of items with their save time; absent fields decode as zero or empty.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.serialization.Serializable

@Serializable
data class CachedHeroItems(
    val savedAtMs: Long = 0L,
    val items: List<BaseItemDto> = emptyList(),
)
