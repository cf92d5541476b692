/*
 * Drains a pending horizontal focus move from shared state, asking requestRowFocus to focus each
 * target index until no move remains.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

    internal suspend fun moveRowFocus(
        pendingRowMove: MutableState<PendingHorizontalRowFocusMove?>,
        lowEndUiDevice: Boolean,
        itemKeys: List<String>,
        rowState: LazyListState,
        focusRequesters: List<FocusRequester>,
    ) {
        // Loops so that a move posted while a request is running gets handled on the next pass.
        while (true) {
            val pending = pendingRowMove.value ?: break
            pendingRowMove.value = null
            // Uses the full maxAttempts only when no newer move is waiting; otherwise it makes a
            // single attempt.
            val restoreAttempts = if (pendingRowMove.value == null) pending.maxAttempts else 1
            requestRowFocus(
                lowEndUiDevice = lowEndUiDevice,
                itemKeys = itemKeys,
                rowState = rowState,
                focusRequesters = focusRequesters,
                targetIndex = pending.index,
                maxAttempts = restoreAttempts,
            )
        }
    }
