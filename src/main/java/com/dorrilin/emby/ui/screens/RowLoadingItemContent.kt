/*
 * Renders a focusable skeleton card that holds a row slot while items load, sized from the poster
 * width and the TV scale. It joins the row's shared focus requester list at its index. It also
 * installs a remembered key handler built from the row's up, down and horizontal move callbacks
 * and the placeholder count.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.TvxSkeletonBlock
import com.dorrilin.emby.ui.tv.TvMetrics

    /** Loading-placeholder card for one item of a horizontal row: a poster skeleton and a title skeleton. */
    @Composable
    internal fun LazyItemScope.RowLoadingItemContent(
        index: Int,
        posterWidthDp: Float,
        itemVPad: Dp,
        focusRequesters: List<FocusRequester>,
        onMoveUpFromRow: () -> Boolean,
        onMoveDownFromRow: () -> Boolean,
        moveRowFocus: (Int) -> Unit,
        placeholderCount: Int,
        cardShape: RoundedCornerShape,
        tv: TvMetrics,
        defaultAspectRatio: Float,
        textShape: RoundedCornerShape,
    ) {
        // Clicking does nothing, and focusRequesters must hold an entry at index or the lookup
        // throws. Focus shows only as a slight scale-up, with no shadow or border.
        FocusCard(
            onClick = {},
            modifier =
                Modifier
                    .width(posterWidthDp.dp)
                    .padding(vertical = itemVPad)
                    .focusRequester(focusRequesters[index])
                    .onPreviewKeyEvent(
                        remember(
                            onMoveUpFromRow,
                            onMoveDownFromRow,
                            index,
                            moveRowFocus,
                            placeholderCount,
                        ) {
                            // Keyed on all five inputs, so the handler is rebuilt only when one of
                            // them changes rather than on every recomposition.
                            RowLoadingKeyHandler(
                                onMoveUpFromRow,
                                onMoveDownFromRow,
                                index,
                                moveRowFocus,
                                placeholderCount,
                            )
                        },
                    ),
            shape = cardShape,
            focusedScale = 1.035f,
            maxFocusedScale = 1.055f,
            shadowElevationFocused = 0.dp,
            focusedBorderColor = Color.Transparent,
            focusedBorderWidth = 0.dp,
        ) {
            // The gap is 8dp times tv.scale, clamped to 6..10dp: scale 1.5 gives 12dp, which is
            // clamped to 10dp, and scale 0.5 gives 4dp, which is raised to 6dp.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy((8.dp * tv.scale).coerceIn(6.dp, 10.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Poster height is the width divided by the aspect ratio, so a 120dp width at 0.75
                // gives a 160dp height.
                TvxSkeletonBlock(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height((posterWidthDp / defaultAspectRatio).dp),
                    shape = cardShape,
                    animate = true,
                )
                // The title bar spans 72% of the width, and its height of 12dp times scale is
                // clamped to 10..12dp, so scale 0.5 yields 10dp.
                TvxSkeletonBlock(
                    modifier =
                        Modifier
                            .fillMaxWidth(0.72f)
                            .height((12.dp * tv.scale).coerceIn(10.dp, 12.dp)),
                    shape = textShape,
                    animate = true,
                )
            }
        }
    }
