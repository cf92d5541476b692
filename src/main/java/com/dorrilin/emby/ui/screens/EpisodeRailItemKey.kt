/*
 * Keys rail items by episode id, ignoring position, so ids must be unique.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal object EpisodeRailItemKey : Function2<Int, BaseItemDto, Any> {
  override fun invoke(index: Int, episode: BaseItemDto): Any = episode.id
}
