package com.dorrilin.emby.data

import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.serialization.Serializable

/** 一行数据的本地缓存：条目 + 保存时间。 */
@Serializable
data class CachedRow(
    val savedAtMs: Long = 0L,
    val items: List<BaseItemDto> = emptyList(),
    val totalRecordCount: Int? = null,
)
