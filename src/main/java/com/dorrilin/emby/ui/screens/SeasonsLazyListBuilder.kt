/*
 * Fills a lazy row with one chip per season. Each item is keyed through SeasonIdKey and given the
 * same null content type. Every index builds a SeasonItemContent from the same inputs and invokes
 * it with the item scope and index, so the shared focus requesters and callbacks reach every chip.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.emby.BaseItemDto

internal class SeasonsLazyListBuilder(
    private val seasons: List<BaseItemDto>,
    private val selectedSeasonId: String?,
    private val seasonFocusRequester: FocusRequester,
    private val onMoveUpFromSeason: () -> Boolean,
    private val episodeFocusRequester: FocusRequester,
    private val onSelectSeason: (String) -> Unit,
    private val preset: DetailsDemoPreset
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // count is seasons.size, so an empty seasons list adds no items. The key and content-type
        // providers index the same list the content reads from.
        lazyRow.items(
            count = seasons.size,
            key = ItemKeyProvider<BaseItemDto>(SeasonIdKey, seasons),
            contentType = ItemContentTypeProvider(seasons)
        ) { index ->
            SeasonItemContent(
                items = seasons,
                selectedSeasonId = selectedSeasonId,
                seasonFocusRequester = seasonFocusRequester,
                onMoveUpFromSeason = onMoveUpFromSeason,
                episodeFocusRequester = episodeFocusRequester,
                onSelectSeason = onSelectSeason,
                preset = preset
            )(this, index)
        }
    }
}
