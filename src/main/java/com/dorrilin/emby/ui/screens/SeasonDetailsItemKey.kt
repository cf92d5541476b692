/*
 * Turns an (index, episode) key function into an index-only key by looking up items[index].
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

class SeasonDetailsItemKey(
    private val key: (Int, BaseItemDto) -> Any,
    private val items: List<BaseItemDto>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
