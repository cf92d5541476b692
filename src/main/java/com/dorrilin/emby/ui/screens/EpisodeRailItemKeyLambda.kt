/*
 * Adapts an (index, item) key function to an index-only one by reading items[idx].
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class EpisodeRailItemKeyLambda(
    private val key: Function2<Int, BaseItemDto, Any>,
    private val items: List<BaseItemDto>
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
