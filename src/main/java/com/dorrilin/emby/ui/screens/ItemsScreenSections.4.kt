package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrilin.emby.ui.components.FocusCard

// A focusable pill button that shows a single-line text label.
@Composable
internal fun LibraryHeaderButton(
    text: String,
    onClick: () -> Unit,
    metaSizeSp: Int,
    modifier: Modifier = Modifier,
) {
    // Keyed on text, so a new label starts as unfocused until FocusCard reports the next focus
    // change.
    var focused by remember(text) { mutableStateOf(false) }

    // A 999.dp radius exceeds half of any button height, giving fully round ends. Both elevations
    // are 0, so focus shows only through the border and container color.
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        normalAlpha = 1f,
        baseBorderWidth = 0.dp,
        containerColor = Color.White.copy(alpha = 0.03f),
        focusedContainerColor = Color.White.copy(alpha = 0.10f),
        elevation = 0.dp,
        focusedElevation = 0.dp,
        focusedBorderColor = Color.White.copy(alpha = 0.82f),
        focusedBorderWidth = 1.dp,
        onFocusedChange = { focused = it },
    ) {
        Box(
            modifier = Modifier
                .padding(
                    horizontal = 13.dp,
                    vertical = 8.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // One line with ellipsis keeps the pill at a fixed height; long labels are cut instead
            // of wrapping.
            Text(
                text = text,
                style = TextStyle(
                    fontSize = metaSizeSp.sp,
                    color = when {
                        // The label brightens on focus, driven by the onFocusedChange flag.
                        focused -> Color.White.copy(alpha = 0.94f)
                        else -> Color.White.copy(alpha = 0.56f)
                    },
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
