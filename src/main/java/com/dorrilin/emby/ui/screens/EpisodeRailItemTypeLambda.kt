/*
 * A content-type provider that returns null for every index.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeRailItemTypeLambda(private val items: List<BaseItemDto>) : Function1<Int, Any?> {
  // Items have no content type.
  override fun invoke(index: Int): Any? {
    // The read still throws if the index is outside the list.
    items[index]
    return null
  }
}
