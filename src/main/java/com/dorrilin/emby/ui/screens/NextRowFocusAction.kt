/*
 * Handles a move down from the view row at viewIndex. On each call it asks
 * nextViewIndexWithFocusableRow for a later row index, using the visible views and rowCache, and
 * if one is found it hands all the screen state to focusViewRowFromContent to move focus there.
 * The object only holds references to shared Compose state (focus requesters, lazy list states,
 * focus flags, the pending focus job and its tag) and changes none of it itself. Any change
 * happens inside the helper it calls. Because it is a () -> Boolean, it can be stored as a
 * callback, and each call reads rowCache as it is at that moment.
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
 * Moves focus down from the view row at viewIndex to the next view row that rowCache reports as
 * focusable. The shared screen state is passed on unchanged to 
 */
internal class NextRowFocusAction(
    private val viewIndex: Int,
    private val visibleViews: List<BaseItemDto>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val scope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>,
    private val focusMoveTag: MutableState<String?>,
    private val server: StoredServer,
    private val session: StoredSession,
    private val resumeItems: List<BaseItemDto>,
    private val lowEndUiDevice: Boolean,
    private val resumeRowFirstFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val viewRowFirstFocusById: Map<String, FocusRequester>,
    private val viewRowListStateById: Map<String, LazyListState>,
    private val listState: LazyListState,
    private val boxScope: BoxWithConstraintsScope,
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    private val libraryRowListState: LazyListState,
    private val selectedViewIndex: MutableState<Int>,
    private val libraryCardFocusByViewId: Map<String, FocusRequester>,
    private val libraryRowHasFocus: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * The Boolean result is either the helper's own result or a plain true when no lower row
     * qualifies.
     */
    override fun invoke(): Boolean {
        // The search always starts from the viewIndex fixed at construction, not from wherever
        // focus is now, so an instance built for row 2 always looks below row 2.
        val next = nextViewIndexWithFocusableRow(visibleViews, rowCache, viewIndex)
        return if (next != null) {
            // Only viewIndex is replaced by the found index. The tag "rowDownNext" and focusColumn
            // = true mark this transition, and boxScope is passed on as the configuration
            // argument.
            focusViewRowFromContent(
                views = visibleViews,
                scope = scope,
                focusMoveJob = focusMoveJob,
                focusMoveTag = focusMoveTag,
                server = server,
                session = session,
                resumeItems = resumeItems,
                lowEndUiDevice = lowEndUiDevice,
                rowCache = rowCache,
                resumeRowFirstFocus = resumeRowFirstFocus,
                heroPlayFocus = heroPlayFocus,
                viewRowFirstFocusById = viewRowFirstFocusById,
                viewRowListStateById = viewRowListStateById,
                listState = listState,
                configuration = boxScope,
                viewRowHasFocusById = viewRowHasFocusById,
                libraryRowListState = libraryRowListState,
                selectedViewIndex = selectedViewIndex,
                libraryCardFocusByViewId = libraryCardFocusByViewId,
                libraryRowHasFocus = libraryRowHasFocus,
                viewIndex = next,
                transitionTag = "rowDownNext",
                focusColumn = true,
            )
        } else {
            // With no later focusable row, no helper runs and focus stays where it is, but the
            // call still reports true.
            true
        }
    }
}
