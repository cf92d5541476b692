/*
 * Draws a season chip's label: the trimmed season name, or a numbered fallback when there is none.
 * The active chip is drawn brighter.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.emby.BaseItemDto

internal class SeasonChipLabel(
    private val season: BaseItemDto,
    private val index: Int,
    private val active: Boolean,
    private val preset: DetailsDemoPreset
) {
    @Composable
    operator fun invoke() {
        // A null, empty or whitespace-only name uses the fallback with a 1-based position. For
        // example, index 0 gives "分季 1" and index 2 gives "分季 3".
        Text(
            text = season.name?.trim().takeUnless { it.isNullOrBlank() } ?: "分季 ${index + 1}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (active) Color.White.copy(alpha = 0.94f) else Color.White.copy(alpha = 0.64f),
            fontSize = preset.chipSize,
            maxLines = 1
        )
    }
}
