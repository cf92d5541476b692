/*
 * Serializable state of a paged library listing: parent item, type filter, loaded items and the
 * next-page cursor.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The transient load-more error message is not encoded, so decoding gives null.
 */
@Serializable
data class LibraryItemsPayload(
    val parent: BaseItemDto?,
    val includeItemTypes: String?,
    val items: List<BaseItemDto>,
    val totalRecordCount: Int?,
    val nextStartIndex: Int,
    val hasMore: Boolean,
    val loadingMore: Boolean = false,
    @Transient val loadMoreErrorMessage: String? = null
)
