/*
 * Draws the details caption in black while detailsFocused is true and in white otherwise.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun HeroDetailsLabel(detailsFocused: MutableState<Boolean>) {
    val style = MaterialTheme.typography.labelLarge
    // Reading detailsFocused.value during composition means a change to that state recomposes the
    // label with the new color.
    val color = if (detailsFocused.value) Color.Black else Color.White
    Text(text = "查看详情", color = color, style = style)
}
