/*
 * Renders one season chip in the lazy row. It marks the selected chip as the target for season
 * focus, attaches an up/down key handler, and wires clicks to season selection.
 * SeasonsLazyListBuilder calls it for each index, passing in the item scope.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.FocusCard

internal class SeasonItemContent(
    private val items: List<BaseItemDto>,
    private val selectedSeasonId: String?,
    private val seasonFocusRequester: FocusRequester,
    private val onMoveUpFromSeason: () -> Boolean,
    private val episodeFocusRequester: FocusRequester,
    private val onSelectSeason: (String) -> Unit,
    private val preset: DetailsDemoPreset
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // A null selectedSeasonId matches no season id, so no chip is active.
        val active = season.id == selectedSeasonId
        // Only the active chip gets the seasonFocusRequester, so requests on it land on the
        // selected season. If no chip is active, the requester is attached to nothing in this row.
        val seasonScopedModifier = if (active) Modifier.focusRequester(seasonFocusRequester) else Modifier
        // The handler does not depend on the season, so it is rebuilt only when the scope, the up
        // callback or the episode requester changes.
        val keyHandler = remember(scope, onMoveUpFromSeason, episodeFocusRequester) {
            SeasonKeyHandler(
                onMoveUpFromSeason = onMoveUpFromSeason,
                scope = scope,
                episodeFocusRequester = episodeFocusRequester
            )
        }
        // onPreviewKeyEvent sees key events before the card's own handling does, so up and down
        // can be taken before the card reacts.
        FocusCard(
            onClick = SeasonClickAction(onSelectSeason, season),
            modifier = seasonScopedModifier.onPreviewKeyEvent(keyHandler),
            shape = RoundedCornerShape(999.dp),
            focusedScale = 1.012f,
            tonalElevationUnfocused = 0.dp,
            containerColor = Color.White.copy(alpha = if (active) 0.10f else 0.03f),
            focusedBorderColor = Color.White.copy(alpha = 0.92f),
            content = { SeasonChipLabel(season, index, active, preset)() }
        )
    }
}
