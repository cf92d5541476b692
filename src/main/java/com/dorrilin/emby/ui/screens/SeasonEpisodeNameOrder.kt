package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

/**
 * Names are trimmed, and a missing name becomes empty, sorting first.
 */
internal object SeasonEpisodeNameOrder : (BaseItemDto) -> Comparable<*> {
    /**
     * Returns a value to be used to sort this object against others.
     */
    override fun invoke(item: BaseItemDto) = item.name?.trim().orEmpty()
}
