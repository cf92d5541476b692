/*
 * Previous and next episode IDs, null when absent, plus the season's episode list.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

data class PlayerEpisodeNavigation(
    val prevEpisodeId: String? = null,
    val nextEpisodeId: String? = null,
    val seasonEpisodes: List<BaseItemDto> = emptyList()
)
