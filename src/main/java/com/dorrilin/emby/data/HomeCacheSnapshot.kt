/*
 * A serializable home-screen cache stamped with savedAtMs; every other field defaults to null or
 * an empty map, so decoding tolerates missing fields.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import kotlinx.serialization.Serializable

@Serializable
data class HomeCacheSnapshot(
    val savedAtMs: Long,
    val views: ItemsResult? = null,
    val resume: ItemsResult? = null,
    val heroEntriesByViewId: Map<String, CachedHeroItems> = emptyMap(),
    val heroByViewId: Map<String, List<BaseItemDto>> = emptyMap(),
    val rowsByViewId: Map<String, CachedRow> = emptyMap(),
)
