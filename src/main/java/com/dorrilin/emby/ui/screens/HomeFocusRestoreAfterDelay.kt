/*
 * After waiting a caller-given delay, settles home-screen focus along one of two paths. With no
 * restore target, it leaves existing focus alone, or else calls requestHomeEntryFocus and waits up
 * to a device-dependent timeout in awaitAnyHomeFocus. With a target, it hands every row, hero and
 * cache handle to restoreHomeFocus. Either path sets homeFocusSettled. The target is then reported
 * consumed, and a last requestHomeEntryFocus call runs only if nothing settled and no focus flag
 * is set. All shared state lives in the MutableState objects and snapshot maps passed in, which
 * the focus checks read.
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
import kotlinx.coroutines.delay

/**
 * Must run in a coroutine. If the caller's coroutine is cancelled during the initial delay, every
 * later step is skipped, including onRestoreFocusConsumed.
 */
internal suspend fun homeFocusRestoreAfterDelay(
    homeResumeFocusDelayMs: Long,
    restoreFocusTarget: HomeFocusRestoreTarget?,
    lowEndUiDevice: Boolean,
    onRestoreFocusConsumed: () -> Unit,
    visibleViews: List<BaseItemDto>,
    server: StoredServer,
    session: StoredSession,
    carouselViews: List<BaseItemDto>,
    heroDetailsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    listState: LazyListState,
    boxWithConstraints: BoxWithConstraintsScope,
    heroActionHasFocus: MutableState<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    resumeItems: List<BaseItemDto>,
    focusMoveTag: MutableState<String?>,
    resumeRowFirstFocus: FocusRequester,
    resumeRowListState: LazyListState,
    resumeRowHasFocus: MutableState<Boolean>,
    resumeFirstItemHasFocus: MutableState<Boolean>,
    libraryRowListState: LazyListState,
    selectedViewIndex: MutableState<Int>,
    libraryCardFocusByViewId: Map<String, FocusRequester>,
    libraryRowHasFocus: MutableState<Boolean>,
    rowCache: SnapshotStateMap<String, RowState>,
    viewRowFirstFocusById: Map<String, FocusRequester>,
    viewRowListStateById: Map<String, LazyListState>,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>
) {
    // The flags checked below are read only after homeResumeFocusDelayMs has passed, not at the
    // moment of the call.
    delay(homeResumeFocusDelayMs)

    // Focus already present on the home screen counts as settled.
    var homeFocusSettled = true
    // With no target, the code acts only when hasAnyHomeFocus returns false over the six focus
    // flags, so focus that is already on the home screen is never moved here.
    if (restoreFocusTarget == null) {
        if (!hasAnyHomeFocus(
                viewRowHasFocusById, heroChromeHasFocus, heroActionHasFocus,
                libraryRowHasFocus, resumeRowHasFocus, resumeFirstItemHasFocus
            )
        ) {
            requestHomeEntryFocus(
                carouselViews = carouselViews,
                heroDetailsFocus = heroDetailsFocus,
                heroPlayFocus = heroPlayFocus,
                scope = scope,
                focusMoveJob = focusMoveJob,
                server = server,
                session = session,
                listState = listState,
                lowEndUiDevice = lowEndUiDevice,
                boxWithConstraints = boxWithConstraints,
                heroActionHasFocus = heroActionHasFocus,
                heroChromeHasFocus = heroChromeHasFocus
            )
            // The wait result replaces the default of true. For example, the timeout is 260 ms
            // when lowEndUiDevice is true and 420 ms otherwise. A false result lets the fallback
            // at the end run.
            homeFocusSettled = awaitAnyHomeFocus(
                lowEndUiDevice = lowEndUiDevice,
                viewRowHasFocusById = viewRowHasFocusById,
                heroChromeHasFocus = heroChromeHasFocus,
                heroActionHasFocus = heroActionHasFocus,
                libraryRowHasFocus = libraryRowHasFocus,
                resumeRowHasFocus = resumeRowHasFocus,
                resumeFirstItemHasFocus = resumeFirstItemHasFocus,
                timeoutMs = if (lowEndUiDevice) 260L else 420L
            )
        }
    } else {
        // With a target, the Boolean from restoreHomeFocus is taken as is. It receives
        // boxWithConstraints under the name root, plus the target itself.
        homeFocusSettled = restoreHomeFocus(
            lowEndUiDevice = lowEndUiDevice,
            visibleViews = visibleViews,
            server = server,
            session = session,
            carouselViews = carouselViews,
            heroDetailsFocus = heroDetailsFocus,
            heroPlayFocus = heroPlayFocus,
            scope = scope,
            focusMoveJob = focusMoveJob,
            listState = listState,
            root = boxWithConstraints,
            heroActionHasFocus = heroActionHasFocus,
            heroChromeHasFocus = heroChromeHasFocus,
            resumeItems = resumeItems,
            focusMoveTag = focusMoveTag,
            resumeRowFirstFocus = resumeRowFirstFocus,
            resumeRowListState = resumeRowListState,
            resumeRowHasFocus = resumeRowHasFocus,
            resumeFirstItemHasFocus = resumeFirstItemHasFocus,
            libraryRowListState = libraryRowListState,
            selectedViewIndex = selectedViewIndex,
            libraryCardFocusByViewId = libraryCardFocusByViewId,
            libraryRowHasFocus = libraryRowHasFocus,
            rowCache = rowCache,
            viewRowFirstFocusById = viewRowFirstFocusById,
            viewRowListStateById = viewRowListStateById,
            viewRowHasFocusById = viewRowHasFocusById,
            target = restoreFocusTarget
        )
    }

    // The callback fires after the attempt, whether or not it settled, and only when a target
    // existed. A null target never triggers it.
    if (restoreFocusTarget != null) {
        onRestoreFocusConsumed()
    }
    // This runs only when the chosen path returned false and a fresh check still finds no flag
    // set, since focus may have arrived after the path returned. When focus was already present in
    // the null-target case, homeFocusSettled stays true and this is skipped.
    if (!homeFocusSettled && !hasAnyHomeFocus(
            viewRowHasFocusById, heroChromeHasFocus, heroActionHasFocus,
            libraryRowHasFocus, resumeRowHasFocus, resumeFirstItemHasFocus
        )
    ) {
        requestHomeEntryFocus(
            carouselViews = carouselViews,
            heroDetailsFocus = heroDetailsFocus,
            heroPlayFocus = heroPlayFocus,
            scope = scope,
            focusMoveJob = focusMoveJob,
            server = server,
            session = session,
            listState = listState,
            lowEndUiDevice = lowEndUiDevice,
            boxWithConstraints = boxWithConstraints,
            heroActionHasFocus = heroActionHasFocus,
            heroChromeHasFocus = heroChromeHasFocus
        )
    }

}
