/*
 * Picks which grid tile should take focus and hands each candidate index to requestGridFocus until
 * one call returns true. Candidates are the restore target (or, without one, the last navigated
 * item), then index 0. A success records the focused id where needed and marks focus as requested;
 * a pending restore id is consumed whether or not any attempt succeeded.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

import com.dorrilin.emby.emby.BaseItemDto

/**
 * Restores or fixes grid focus: restore id, last navigated id, then first tile.
 * No-op when grid empty or focus already requested (until restore id appears).
 */
internal suspend fun requestLibraryGridFocus(
    itemCount: Int,
    restoreFocusItemId: String?,
    didRequestFocus: Boolean,
    resultItems: List<BaseItemDto>,
    lastNavigatedItemId: String?,
    onLastNavigatedItemIdChange: (String?) -> Unit,
    onDidRequestFocus: () -> Unit,
    onRestoreFocusConsumed: () -> Unit,
    lowEndUiDevice: Boolean,
    scope: BoxWithConstraintsScope,
    gridState: LazyGridState,
    gridColumns: Int,
    gridFocusRequesterByItemId: MutableMap<String, FocusRequester>,
) {
    if (itemCount <= 0) return
    // A blank restore id counts as no restore.
    val pendingRestore = restoreFocusItemId?.takeIf { it.isNotBlank() }
    if (pendingRestore == null && didRequestFocus) return

    val indicesToTry = buildList {
        if (pendingRestore != null) {
            resultItems.indexOfFirst { it.id == pendingRestore }.takeIf { it >= 0 }?.let { add(it) }
        } else if (!lastNavigatedItemId.isNullOrBlank()) {
            resultItems.indexOfFirst { it.id == lastNavigatedItemId }.takeIf { it >= 0 }?.let { add(it) }
        }
        // Index 0 is always appended as the fallback; distinct() drops the repeat when the matched
        // item is itself at index 0.
        add(0)
    }.distinct()

    for (idx in indicesToTry) {
        // Scrolling is needed for a restore or any tile other than the first; restores also get 4
        // settle attempts instead of 3.
        val needsFocusLayout = pendingRestore != null || idx != 0
        val availableScrollMode =
            if (needsFocusLayout) GridScrollMode.IMMEDIATE else GridScrollMode.NONE
        val settleAttempts = if (pendingRestore != null) 4 else 3

        if (
            requestGridFocus(
                lowEndUiDevice = lowEndUiDevice,
                resultItems = resultItems,
                scope = scope,
                gridState = gridState,
                gridColumns = gridColumns,
                gridFocusRequesterByItemId = gridFocusRequesterByItemId,
                index = idx,
                availableScrollMode = availableScrollMode,
                attempts = settleAttempts,
            )
        ) {
            // Falling back to index 0 without a restore leaves the last navigated id unchanged.
            if (pendingRestore != null || idx != 0) {
                onLastNavigatedItemIdChange(resultItems[idx].id)
            }
            onDidRequestFocus()
            break
        }
    }

    if (pendingRestore != null) onRestoreFocusConsumed()
}
