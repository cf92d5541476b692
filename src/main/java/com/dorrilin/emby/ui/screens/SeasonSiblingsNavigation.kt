/*
 * Holds optional previous and next BaseItemDto neighbours; both default to null.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

data class SeasonSiblingsNavigation(
    val previous: BaseItemDto? = null,
    val next: BaseItemDto? = null
)
