package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the library grid: the title on the left and the two sort buttons on the right.
// Pressing down on a sort button moves focus to its down target, or falls back to the given callback.
@Composable
fun LibraryGridHeader(
    title: String,
    sortField: LibrarySortField,
    sortOrder: LibrarySortOrder,
    onToggleSortField: () -> Unit,
    onToggleSortOrder: () -> Unit,
    demoPreset: MediaLibraryDemoPreset = MediaLibraryDemoPreset(6, 24.dp, 16.dp, 26, 12, 16.dp),
    sortFieldFocusRequester: FocusRequester? = null,
    sortOrderFocusRequester: FocusRequester? = null,
    sortFieldDownFocusRequester: FocusRequester? = null,
    sortOrderDownFocusRequester: FocusRequester? = null,
    onSortFieldMoveDown: (() -> Boolean)? = null,
    onSortOrderMoveDown: (() -> Boolean)? = null
) {
    // focusGroup keeps the two buttons together as one unit for directional focus search from
    // outside the header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the title column all width left after the buttons, so a long title
        // ellipsizes instead of pushing the buttons off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Media Library",
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.32f),
                    fontSize = demoPreset.metaSizeSp.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 2.6.sp
                )
            )
            // lineHeight equals fontSize so the single title line adds no extra leading.
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = demoPreset.titleSizeSp.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-1.4).sp,
                    lineHeight = demoPreset.titleSizeSp.sp
                )
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LibraryHeaderButton(
                text = "排序：${sortField.label}",
                onClick = onToggleSortField,
                metaSizeSp = demoPreset.metaSizeSp,
                modifier = Modifier
                    .then(
                        if (sortFieldFocusRequester != null) Modifier.focusRequester(sortFieldFocusRequester)
                        else Modifier
                    )
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // Falls back to the sort-order button's down target, so both buttons
                            // can share one target when only that one is given.
                            val target = sortFieldDownFocusRequester ?: sortOrderDownFocusRequester
                            // requestFocus throws if the requester is not attached to a composed
                            // node; a throw counts as not handled so the callback still gets a
                            // chance.
                            val handled = runCatching {
                                target?.requestFocus()
                                target != null
                            }.getOrDefault(false)
                            // Returning true consumes the key. When neither the target nor the
                            // callback handles it, the event goes on to default focus search and
                            // the focusProperties below.
                            handled || onSortFieldMoveDown?.invoke() == true
                        } else {
                            // Only the key-down of Down is intercepted; key-up and every other key
                            // pass through untouched.
                            false
                        }
                    }
                    .focusProperties {
                        if (sortOrderFocusRequester != null) right = sortOrderFocusRequester
                        // Holds only this button's own down target, not the fallback used in the
                        // key handler.
                        if (sortFieldDownFocusRequester != null) down = sortFieldDownFocusRequester
                    }
            )
            LibraryHeaderButton(
                text = sortOrder.label,
                onClick = onToggleSortOrder,
                metaSizeSp = demoPreset.metaSizeSp,
                modifier = Modifier
                    .then(
                        if (sortOrderFocusRequester != null) Modifier.focusRequester(sortOrderFocusRequester)
                        else Modifier
                    )
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // Unlike the sort-field button, there is no fallback to the other
                            // button's down target.
                            val target = sortOrderDownFocusRequester
                            val handled = runCatching {
                                target?.requestFocus()
                                target != null
                            }.getOrDefault(false)
                            handled || onSortOrderMoveDown?.invoke() == true
                        } else {
                            false
                        }
                    }
                    .focusProperties {
                        if (sortFieldFocusRequester != null) left = sortFieldFocusRequester
                        if (sortOrderDownFocusRequester != null) down = sortOrderDownFocusRequester
                    }
            )
        }
    }
}
