/*
 * Keys each grid item by its id, ignoring its index.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal val gridItemKey: (Int, BaseItemDto) -> Any = { _, item ->
    item.id
}
