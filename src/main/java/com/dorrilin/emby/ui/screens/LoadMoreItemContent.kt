/*
 * Renders the grid cell that ends a list of results, with canRetryLoadMore choosing between a
 * clickable card and static centered text. The card builds its click action from onRetryLoadMore
 * and payload. It attaches loadMoreRetryFocus so other code can request focus on it, and takes
 * focus rules built from resultItems and gridFocusRequesterByItemId. Every size scales with
 * tv.scale and is clamped to a fixed range.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.tv.TvMetrics

// Trailing grid item: a focusable retry card when loading more can be retried, otherwise a plain hint.
@Composable
internal fun LazyGridItemScope.LoadMoreItemContent(
    canRetryLoadMore: Boolean,
    tv: TvMetrics,
    loadMoreRetryFocus: FocusRequester,
    onRetryLoadMore: (Int) -> Unit,
    payload: LibraryItemsPayload,
    resultItems: List<BaseItemDto>,
    gridFocusRequesterByItemId: Map<String, FocusRequester>,
) {
    // Only this branch is focusable; the else branch has no click or focus modifiers, so D-pad
    // focus cannot land on it.
    if (canRetryLoadMore) {
        // Sizes follow tv.scale and are then clamped: vertical padding is 8dp×scale kept within
        // 6–12dp, so scale 2.0 gives 12dp and scale 0.5 gives 6dp, and the corner radius is
        // 16dp×scale kept within 12–18dp.
        FocusCard(
            onClick = LoadMoreAction(onRetryLoadMore, payload),
            modifier = Modifier.fillMaxWidth().padding(vertical = (8.dp * tv.scale).coerceIn(6.dp, 12.dp)).focusRequester(loadMoreRetryFocus).focusProperties(
                ResultItemsFocusHandler(resultItems, gridFocusRequesterByItemId)
            ),
            shape = RoundedCornerShape((16.dp * tv.scale).coerceIn(12.dp, 18.dp)),
            imageRatio = 1.0f,
            padding = (12.dp * tv.scale).coerceIn(10.dp, 14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f),
            focusedColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.44f),
        ) {
            LoadMoreLabel(
                modifier = Modifier.fillMaxWidth(),
                payload = payload,
            )
        }
    } else {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = (8.dp * tv.scale).coerceIn(6.dp, 12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Shows one of two fixed strings, chosen solely by payload.loadingMore, at 74% of
            // onSurface opacity.
            Text(
                text = if (payload.loadingMore) "\u52a0\u8f7d\u66f4\u591a" else "\u5411\u4e0b\u7ee7\u7eed\u52a0\u8f7d",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f),
            )
        }
    }
}
