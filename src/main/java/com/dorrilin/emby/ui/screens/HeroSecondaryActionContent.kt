/*
 * Draws the inside of the hero's secondary button: a fixed-width icon slot and a label, laid out
 * in a row at least buttonHeight tall. The icon shows a description glyph when there is no active
 * item, and otherwise a filled or outlined heart depending on isFavorite. Icon and label turn
 * black while favoriteFocused is true and are white otherwise. Because that state is read during
 * composition, a focus change redraws them.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvMetrics
import kotlin.ranges.coerceIn

internal class HeroSecondaryActionContent(
    private val buttonHeight: Dp,
    private val tv: TvMetrics,
    private val secondaryActionLabel: String,
    private val activeItem: BaseItemDto?,
    private val isFavorite: Boolean,
    private val favoriteFocused: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * For example, at tv.scale 1.5 the padding of 27dp clamps to 20dp and the spacing of 15dp
     * clamps to 10dp. At scale 0.5 they rise to 14dp and 8dp, so the spacing never exceeds its
     * unscaled 10dp.
     */
    @Composable
    override fun invoke() {
        // Sizes scale with the TV metrics but stay within fixed bounds.
        Row(
            modifier =
                Modifier
                    .defaultMinSize(minHeight = buttonHeight)
                    .padding(
                        horizontal =
                            (18.dp * tv.scale).coerceIn(
                                minimumValue = 14.dp,
                                maximumValue = 20.dp
                            )
                    ),
            horizontalArrangement = Arrangement.spacedBy(
                (10.dp * tv.scale).coerceIn(
                    minimumValue = 8.dp,
                    maximumValue = 10.dp
                )
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The slot width equals the icon size, so the label keeps the same offset whichever
            // icon shows. At scale 1.2, for instance, 19.2dp clamps to 18dp for both.
            Box(
                modifier =
                    Modifier.width(
                        (16.dp * tv.scale).coerceIn(
                            minimumValue = 14.dp,
                            maximumValue = 18.dp
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, so the label beside it carries the meaning.
                Icon(
                    imageVector =
                        when {
                            // This check runs first, so with no active item the description icon
                            // shows even when isFavorite is true.
                            activeItem == null -> Icons.Outlined.Description
                            isFavorite -> Icons.Filled.Favorite
                            else -> Icons.Outlined.FavoriteBorder
                        },
                    contentDescription = null,
                    modifier =
                        Modifier.size(
                            (16.dp * tv.scale).coerceIn(
                                minimumValue = 14.dp,
                                maximumValue = 18.dp
                            )
                        ),
                    tint =
                        if (favoriteFocused.value) {
                            Color.Black
                        } else {
                            Color.White
                        }
                )
            }
            // The label is shown exactly as passed in; this class does not tie it to isFavorite or
            // activeItem.
            Text(
                text = secondaryActionLabel,
                color =
                    if (favoriteFocused.value) {
                        // This uses the same focus test as the icon tint, so icon and label always
                        // change colour together.
                        Color.Black
                    } else {
                        Color.White
                    },
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
