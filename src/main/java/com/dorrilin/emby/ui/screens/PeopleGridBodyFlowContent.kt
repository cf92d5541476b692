/*
 * Lays out person cards in a wrapping grid whose column count and card width come from the width
 * of an enclosing BoxWithConstraints, so invoke can only be called inside that scope. The first
 * card is bound to the supplied focusRequester so callers can move focus into the grid. Cards in
 * the first row pass an Up key-down to onMoveUp, and its Boolean decides whether that event is
 * consumed.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemPerson
import kotlin.ranges.coerceAtLeast
import okhttp3.HttpUrl

internal class PeopleGridBodyFlowContent(
    private val people: List<BaseItemPerson>,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val preset: DetailsDemoPreset,
    private val onPersonClick: (BaseItemPerson) -> Unit,
    private val focusRequester: FocusRequester,
    private val onMoveUp: () -> Boolean,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Widths of 1120dp and above get three columns and narrower ones get two; the same count
        // caps the items in each row and marks which indexes count as the first row.
        val columns = if (maxWidth >= 1120.dp) 3 else 2
        val gap = 12.dp
        // The width left after the gaps is split evenly: 1000dp with 2 columns gives (1000 − 12) /
        // 2 = 494dp, and 1200dp with 3 gives (1200 − 24) / 3 = 392dp; below 332dp the 160dp floor
        // applies instead.
        val cardWidth = ((maxWidth - gap * (columns - 1)) / columns).coerceAtLeast(160.dp)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
            maxItemsInEachRow = columns,
        ) {
            // Only index 0 gets focusRequester, so the requester is attached to a single node; an
            // empty list attaches it to none.
            people.forEachIndexed { index, person ->
                PeopleCard(
                    person = person,
                    baseUrl = baseUrl,
                    imageLoader = imageLoader,
                    preset = preset,
                    onClick = PersonClickAction(onPersonClick, person),
                    modifier = Modifier
                        .width(cardWidth)
                        .then(if (index == 0) Modifier.focusRequester(focusRequester) else Modifier)
                        .onPreviewKeyEvent { event ->
                            // Cards in the first row hand "up" navigation to the caller
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && index < columns) onMoveUp() else false
                        },
                )
            }
        }
    }
}
