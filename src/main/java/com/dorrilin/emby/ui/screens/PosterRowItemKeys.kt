/*
 * Turns an (index, item) key function into the index-only form a lazy list takes, by looking up
 * items[i] and passing both.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

class PosterRowItemKeys(
    private val key: (Int, BaseItemDto) -> Any,
    private val items: List<BaseItemDto>
) : (Int) -> Any{

    override operator fun invoke(
        i: Int
    ): Any {
        return key(i, items[i])
    }
}
