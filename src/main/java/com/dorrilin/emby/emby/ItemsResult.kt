/*
 * One page of items. A missing Items decodes as an empty list, and missing counts decode as null.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemsResult(
    @SerialName("Items")
    val items: List<BaseItemDto> = emptyList(),
    @SerialName("TotalRecordCount")
    val totalRecordCount: Int? = null,
    @SerialName("StartIndex")
    val startIndex: Int? = null,
)
