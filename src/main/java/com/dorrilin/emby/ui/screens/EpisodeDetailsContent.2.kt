package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.tv.LocalTvMetrics

// Focusable pill-shaped hero button with an optional icon followed by a label.
@Composable
private fun EpisodeHeroAction(
    label: String,
    icon: (@Composable (focused: Boolean) -> Unit)?,
    onClick: () -> Unit,
    modifier: Modifier,
    horizontalPadding: Dp,
    buttonHeight: Dp,
) {
    val m = LocalTvMetrics.current

    // Keyed on label, so a new label starts unfocused until the next focus event arrives.
    var focused by remember(label) { mutableStateOf(false) }
    // Gap follows the TV scale but stays within 4–8dp: scale 2 gives 12dp, clamped to 8dp; scale
    // 0.5 gives 3dp, raised to 4dp.
    val iconGap = (6.dp * m.scale).coerceIn(4.dp, 8.dp)

    // Focus is read with hasFocus, so focus on a child also counts.
    FocusCard(
        onClick = onClick,
        modifier = modifier
            .height(buttonHeight)
            .onFocusChanged { focused = it.hasFocus },
        shape = RoundedCornerShape(999.dp),
        focusedScale = 1.015f,
        pressedScale = 1.025f,
        focusedElevation = 0.dp,
        unfocusedBackgroundColor = Color.White.copy(alpha = 0.14f),
        focusedBackgroundColor = Color.White,
        borderWidth = 0.dp,
        focusedBorderWidth = 0.dp,
        baseBorderWidth = 2.dp,
        focusedGlowWidth = 0.dp
    ) {
        Row(
            modifier = Modifier
                .height(buttonHeight)
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(iconGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Gets the focus state so the icon can switch colors along with the label.
            icon?.invoke(focused)
            // Black text on focus, because the focused background is solid white.
            Text(
                text = label,
                color = if (focused) Color.Black else Color.White,
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
