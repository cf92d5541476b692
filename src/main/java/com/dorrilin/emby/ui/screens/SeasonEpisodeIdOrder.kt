package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

/**
 * This key may be null, unlike the index and name keys.
 */
internal object SeasonEpisodeIdOrder : (BaseItemDto) -> Comparable<*>? {
    /**
     * Returns a value to be used to sort this object against others.
     */
    override fun invoke(it: BaseItemDto) = it.id
}
