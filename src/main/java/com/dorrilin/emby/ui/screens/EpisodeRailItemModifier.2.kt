/*
 * A modifier provider that returns the plain Modifier for every episode and index, adding nothing.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.Modifier

import com.dorrilin.emby.emby.BaseItemDto

private object EpisodeRailPlainItemModifier : Function2<BaseItemDto, Int, Modifier> {
  override fun invoke(episode: BaseItemDto, index: Int): Modifier = Modifier
}
