/*
 * Holds one row's items, optional total count, loading and loading-more flags, and a saved time in
 * milliseconds.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal data class RowState(
    val items: List<BaseItemDto> = emptyList(),
    val totalRecordCount: Int? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val savedAtMs: Long = 0L
)
