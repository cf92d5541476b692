/*
 * Remembers a callback that marks the order control as the focus target and flips ascending or
 * descending; it is rebuilt only when either state object changes.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberSortOrderToggleAction(
    pendingSortFocusTarget: MutableState<SortFocusTarget>,
    sortOrder: MutableState<LibrarySortOrder>
): () -> Unit = remember(pendingSortFocusTarget, sortOrder) {
    {
        toggleSortOrder(
            pendingSortFocusTarget = pendingSortFocusTarget,
            sortOrder = sortOrder
        )
    }
}
