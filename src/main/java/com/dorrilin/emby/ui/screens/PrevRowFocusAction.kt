/*
 * Handles a move up from the view row at viewIndex. prevViewIndexWithFocusableRow looks for an
 * earlier row in the visible views that rowCache allows, and if one is found,
 * focusViewRowFromContent moves focus there with the full set of shared screen state. If none is
 * found, focus goes up to the library row through focusLibraryRowFromContent instead, so moving up
 * from the top view row always has a destination. The class keeps only references to the shared
 * Compose state and the pending focus job and tag. All changes to them happen in the called
 * helpers, and rowCache is read fresh on each call.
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

internal class PrevRowFocusAction(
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
     * The result is whichever helper ran, because both branches return that helper's Boolean.
     */
    override fun invoke(): Boolean {
        // The search runs backward from the viewIndex fixed at construction. For example, an
        // instance for row 0 has nothing above it, so it falls through to the library row.
        val prevIndex = prevViewIndexWithFocusableRow(visibleViews, rowCache, viewIndex)
        return if (prevIndex != null) {
            // The found index replaces viewIndex, and the call is tagged "rowUpPrev" with
            // focusColumn = true. boxScope is passed as configuration.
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
                viewIndex = prevIndex,
                transitionTag = "rowUpPrev",
                focusColumn = true,
            )
        } else {
            // This is the fallback when no earlier row qualifies. The library-row helper gets a
            // smaller set of state: no rowCache, row requesters or per-row list states, but it
            // does get the library list state, the selected view index, the library card
            // requesters and the library focus flag. It is tagged "rowUpLibrary".
            focusLibraryRowFromContent(
                visibleViews = visibleViews,
                scope = scope,
                focusMoveJob = focusMoveJob,
                focusMoveTag = focusMoveTag,
                server = server,
                session = session,
                resumeItems = resumeItems,
                lowEndUiDevice = lowEndUiDevice,
                libraryRowListState = libraryRowListState,
                heroPlayFocus = heroPlayFocus,
                selectedViewIndex = selectedViewIndex,
                libraryCardFocusByViewId = libraryCardFocusByViewId,
                listState = listState,
                configuration = boxScope,
                libraryRowHasFocus = libraryRowHasFocus,
                transitionTag = "rowUpLibrary",
                focusColumn = true,
            )
        }
    }
}
