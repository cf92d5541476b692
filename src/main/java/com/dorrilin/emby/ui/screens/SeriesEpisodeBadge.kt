/*
 * Builds content for a small single-line badge label in slightly translucent white 10sp text,
 * padded 8dp sideways and 4dp vertically. The function is not composable itself and returns the
 * content, so it can be called outside composition.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun SeriesEpisodeBadge(badge: String): @Composable () -> Unit = {
    Text(
        badge,
        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White.copy(alpha = 0.84f),
        fontSize = 10.sp,
        maxLines = 1
    )
}
