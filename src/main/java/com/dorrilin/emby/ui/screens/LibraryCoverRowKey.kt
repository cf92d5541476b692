/*
 * Keys each library cover row entry by its item id, ignoring the index.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

import kotlin.jvm.internal.Lambda

internal object LibraryCoverRowKey : Lambda<Any>(2), Function2<Int, BaseItemDto, Any> {
    override fun invoke(index: Int, it: BaseItemDto) = it.id
}
