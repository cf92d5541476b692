/*
 * Handles a season pick: a series switches its selected season in place, while a season opens the
 * picked season's details.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.emby.BaseItemDto

internal class SeasonSelectionAction4(
    private val item: BaseItemDto,
    private val onOpenDetails: (String) -> Unit,
    private val selectedSeasonId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(seasonId: String) {
        // Picking the current selection does nothing, and so does picking on any other item type.
        if (seasonId == selectedSeasonId.value) return
        if (item.type == "Series") selectedSeasonId.value = seasonId
        else if (item.type == "Season") onOpenDetails(seasonId)
    }
}
