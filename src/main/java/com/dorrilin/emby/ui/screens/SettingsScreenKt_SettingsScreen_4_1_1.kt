/*
 * Renders the cache size controls inside a column: a title with the current value, a step slider,
 * and two buttons that step it down or up by 64 MB. The shown value comes from cacheMb, but every
 * change goes through updateCacheValue, so the caller decides what is stored and whether cacheMb
 * is updated. Reading cacheMb.value here makes the block recompose when that state changes.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.tv.TvMetrics

@Composable
    internal fun ColumnScope.SettingsScreenKt_SettingsScreen_4_1_1(
        updateCacheValue: (Int) -> Unit,
        tv: TvMetrics,
        cacheMb: MutableState<Int>
    ) {
        Text("缓存大小: ${formatMb(cacheMb.value)}", style = MaterialTheme.typography.titleMedium)
        // The range 64 to 1024 in steps of 64 gives 16 selectable values, and slider moves go to
        // the same updateCacheValue callback as the buttons.
        CacheStepSlider(
            value = cacheMb.value,
            min = 64,
            max = 1024,
            step = 64,
            onValueChange = updateCacheValue
        )
        // Both cards use weight(1f), so they split the row width evenly after the itemGap spacing.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(tv.itemGap),
            verticalAlignment = Alignment.Top
        ) {
            // Passes the raw difference, so 128 becomes 64 and 64 becomes 0; keeping the value
            // within the slider range is left to updateCacheValue.
            FocusCard(
                onClick = { updateCacheValue(cacheMb.value - 64) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.44f),
                focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.64f),
                contentPadding = 0.dp,
            ) { SettingsPlainText("-64MB", MaterialTheme.colorScheme.onSurfaceVariant) }
            FocusCard(
                onClick = { updateCacheValue(cacheMb.value + 64) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.44f),
                focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.64f),
                contentPadding = 0.dp,
            ) { SettingsPlainText("+64MB", MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }

// Centered button label of the cache step buttons.
@Composable
private fun SettingsPlainText(text: String, color: Color) {
    // The cards use zero content padding, so fillMaxWidth lets the centered text span the whole
    // card, and the vertical padding sets the button height.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
    )
}
