/*
 * Shows a fixed failure title and the error's own message, or a fixed retry hint when that message
 * is blank. The caller must pass a UiState.Error, because the cast on the second text throws for
 * any other state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorrilin.emby.ui.UiState

@Composable
internal fun ColumnScope.ItemsScreenErrorContent(
    state: UiState<LibraryItemsPayload>
) {
    Text(
        text = "列表加载失败",
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        text = (state as UiState.Error).message.ifBlank { "请稍后重试" },
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f)
    )
}
