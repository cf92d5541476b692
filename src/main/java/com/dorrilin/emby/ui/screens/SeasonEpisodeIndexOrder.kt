package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal object SeasonEpisodeIndexOrder : (BaseItemDto) -> Comparable<*> {
    /**
     * Returns a value to be used to sort this object against others.
     */
    override fun invoke(it: BaseItemDto): Comparable<*> {
        // Items without an index number sort after every numbered item.
        return it.indexNumber ?: Int.MAX_VALUE
    }
}
