/*
 * Wraps a season click so the chip's callback passes that season's id to the selection handler.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class SeasonClickAction(
    private val onSelectSeason: (String) -> Unit,
    private val season: BaseItemDto
) : () -> Unit {
    override fun invoke() {
        onSelectSeason(season.id)
    }
}
