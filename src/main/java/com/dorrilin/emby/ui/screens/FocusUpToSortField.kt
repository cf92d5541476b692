/*
 * Makes first-row tiles, whose index is below gridColumns, move focus Up to the sort field.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal fun focusUpToSortField(
    idx: Int,
    gridColumns: Int,
    sortFieldFocus: FocusRequester,
): FocusProperties.() -> Unit = {
    if (idx < gridColumns) up = sortFieldFocus
}
