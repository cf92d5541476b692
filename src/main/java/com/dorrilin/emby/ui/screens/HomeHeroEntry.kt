/*
 * Pairs a view BaseItemDto with an optional second item, null by default.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

data class HomeHeroEntry(
  val view: BaseItemDto,
  val item: BaseItemDto? = null
)
