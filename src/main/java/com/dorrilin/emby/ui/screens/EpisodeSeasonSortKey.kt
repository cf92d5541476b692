/*
 * Sort key that puts episodes without a season number last, using Int.MAX_VALUE.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal object EpisodeSeasonSortKey : (BaseItemDto) -> Comparable<*> {
    override fun invoke(it: BaseItemDto): Comparable<*> = it.parentIndexNumber ?: Int.MAX_VALUE
}
