/*
 * Remembers a footer callback that marks the field control as the focus target and cycles the sort
 * field; it is rebuilt only when either state object changes.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberSortFieldToggleFromFooter(
    pendingSortFocusTarget: MutableState<SortFocusTarget>,
    sortField: MutableState<LibrarySortField>
): () -> Unit = remember(pendingSortFocusTarget, sortField) {
    {
        toggleSortField(
            pendingSortFocusTarget = pendingSortFocusTarget,
            sortField = sortField
        )
    }
}
