/*
 * Wraps requestTopVisibleGridFocus in a no-argument lambda that returns its Boolean result, with
 * settleAttempt fixed at 1. Apart from the attempt number, it passes the same arguments as
 * topVisibleGridFocusAttempt0, and they are captured once when the lambda is built.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dorrilin.emby.emby.BaseItemDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A later call still sees updates made through pendingGridMove and gridMoveJob, because those
 * MutableState holders are shared rather than copied.
 */
internal fun topVisibleGridFocusAttempt1(
    gridState: LazyGridState,
    gridColumns: Int,
    resultItems: List<BaseItemDto>,
    lowEndUiDevice: Boolean,
    gridScope: CoroutineScope,
    pendingGridMove: MutableState<PendingLibraryGridMove?>,
    gridMoveJob: MutableState<Job?>,
    scope: BoxWithConstraintsScope,
    gridFocusRequesterByItemId: MutableMap<String, FocusRequester>,
): () -> Boolean = {
    requestTopVisibleGridFocus(
        gridState = gridState,
        gridColumns = gridColumns,
        resultItems = resultItems,
        lowEndUiDevice = lowEndUiDevice,
        gridScope = gridScope,
        pendingGridMove = pendingGridMove,
        gridMoveJob = gridMoveJob,
        scope = scope,
        gridFocusRequesterByItemId = gridFocusRequesterByItemId,
        settleAttempt = 1,
    )
}
