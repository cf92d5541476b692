/*
 * Renders the play caption passed in as watchLabel, black while watchFocused is true and white
 * otherwise; reading watchFocused.value here makes a focus change recompose the label.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun HeroWatchLabel(watchLabel: String, watchFocused: MutableState<Boolean>) {
    val style = MaterialTheme.typography.labelLarge
    val color = if (watchFocused.value) Color.Black else Color.White
    Text(text = watchLabel, color = color, style = style)
}
