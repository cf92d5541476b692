/*
 * Emits one selectable card per movie version into a lazy list. The card at selectedIndex takes
 * the shared focus requester. Each card forwards an Up press to onMoveUp. Clicking a card first
 * reports its source id as the new selection, then passes the whole version to the optional click
 * callback.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

internal class MovieVersionsRowContent(
    private val versions: List<MovieVersionModel>,
    private val selectedVersionId: String?,
    private val selectedIndex: Int,
    private val focusRequester: FocusRequester,
    private val onMoveUp: () -> Boolean,
    private val preset: DetailsDemoPreset,
    private val onSelectedVersionChange: (String) -> Unit,
    private val onVersionClick: ((MovieVersionModel) -> Unit)?,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Items are keyed by source id, and a null id becomes an empty string key.
        scope.itemsIndexed(versions, key = { _, item -> item.source.id.orEmpty() }) { index, versionModel ->
            val selected = versionModel.source.id == selectedVersionId
            // Only the card at selectedIndex gets the requester, so requesting focus lands there;
            // an index outside the list attaches it to no card.
            val baseModifier = Modifier
                .then(if (index == selectedIndex) Modifier.focusRequester(focusRequester) else Modifier)
            // Lets the first row hand focus back upwards on a D-pad up press
            val keyHandler = remember(onMoveUp) {
                { event: KeyEvent ->
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && onMoveUp()
                }
            }
            MovieVersionSelectorCard(
                model = versionModel,
                selected = selected,
                modifier = baseModifier.onPreviewKeyEvent(keyHandler),
                preset = preset,
            ) {
                // The selection is updated before the click callback runs, and a version without
                // an id reports an empty string.
                onSelectedVersionChange(versionModel.source.id.orEmpty())
                onVersionClick?.invoke(versionModel)
            }
        }
    }
}
