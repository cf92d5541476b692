/*
 * Supplies a key lambda that checks the index, then returns null.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

@Suppress("NOTHING_TO_INLINE")
private inline fun HomeScreenItemsIndexedKey(items: List<BaseItemDto>): (index: Int) -> Any? =
    { index -> items[index]; null }
