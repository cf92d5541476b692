/*
 * Shows a white Material icon at the given size, choosing its image, description and opacity from
 * the playback status glyph kind.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class PlaybackStatusGlyphIcon(private val iconSize: Dp) {
    @Composable
    operator fun invoke(kind: PlaybackStatusGlyphKind) {
        Icon(
            imageVector = if (kind == PlaybackStatusGlyphKind.PAUSE_HINT) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            contentDescription = if (kind == PlaybackStatusGlyphKind.PAUSE_HINT) "暂停提示" else "播放恢复",
            modifier = Modifier.size(iconSize),
            tint = Color.White.copy(alpha = if (kind == PlaybackStatusGlyphKind.PAUSE_HINT) 0.96f else 1f),
        )
    }
}
