/*
 * Binds one episode to a click callback and forwards it to onItemClick when invoked.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeRailItemClick(private val onItemClick: (BaseItemDto) -> Unit, private val episode: BaseItemDto) : Function0<Unit> {
  override fun invoke() {
    onItemClick(episode)
  }
}
