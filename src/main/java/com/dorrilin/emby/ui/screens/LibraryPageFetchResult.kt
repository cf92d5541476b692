/*
 * Pairs one fetched page of items with the limit that was requested.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.ItemsResult

data class LibraryPageFetchResult(
    val page: ItemsResult,
    val requestedLimit: Int
)
