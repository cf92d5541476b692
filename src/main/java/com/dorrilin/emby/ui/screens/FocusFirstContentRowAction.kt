/*
 * Wraps a call to HomeScreenActions.focusFirstContentRowFromHero as a no-argument callback that
 * returns Boolean. The call moves focus from the hero area using the resume and library item
 * lists, the shared focus-move job and tag, the focus requesters, the list states and the per-view
 * maps. Everything is fixed at construction, and the callback only forwards it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * resumeItems, visibleViews and the plain Map fields keep the references given at construction, so
 * an instance keeps working with those. The MutableState and SnapshotStateMap fields let the
 * delegate read and write current values on every call.
 */
internal class FocusFirstContentRowAction(
    private val resumeItems: List<BaseItemDto>,
    private val visibleViews: List<BaseItemDto>,
    private val server: StoredServer,
    private val session: StoredSession,
    private val scope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>,
    private val focusMoveTag: MutableState<String?>,
    private val lowEndUiDevice: Boolean,
    private val resumeRowFirstFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val listState: LazyListState,
    private val resumeRowListState: LazyListState,
    private val boxScope: BoxWithConstraintsScope,
    private val resumeRowHasFocus: MutableState<Boolean>,
    private val resumeFirstItemHasFocus: MutableState<Boolean>,
    private val libraryRowListState: LazyListState,
    private val selectedViewIndex: MutableState<Int>,
    private val libraryCardFocusByViewId: Map<String, FocusRequester>,
    private val libraryRowHasFocus: MutableState<Boolean>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val viewRowFirstFocusById: Map<String, FocusRequester>,
    private val viewRowListStateById: Map<String, LazyListState>,
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>
) : () -> Boolean {
    /**
     * Every field is forwarded by name and nothing is computed here, so the Boolean is exactly the
     * delegate's result.
     */
    override fun invoke(): Boolean =
        HomeScreenActions.focusFirstContentRowFromHero(
            resumeItems = resumeItems,
            visibleViews = visibleViews,
            server = server,
            session = session,
            scope = scope,
            focusMoveJob = focusMoveJob,
            focusMoveTag = focusMoveTag,
            lowEndUiDevice = lowEndUiDevice,
            resumeRowFirstFocus = resumeRowFirstFocus,
            heroPlayFocus = heroPlayFocus,
            listState = listState,
            resumeRowListState = resumeRowListState,
            boxScope = boxScope,
            resumeRowHasFocus = resumeRowHasFocus,
            resumeFirstItemHasFocus = resumeFirstItemHasFocus,
            libraryRowListState = libraryRowListState,
            selectedViewIndex = selectedViewIndex,
            libraryCardFocusByViewId = libraryCardFocusByViewId,
            libraryRowHasFocus = libraryRowHasFocus,
            rowCache = rowCache,
            viewRowFirstFocusById = viewRowFirstFocusById,
            viewRowListStateById = viewRowListStateById,
            viewRowHasFocusById = viewRowHasFocusById
        )
}
