/*
 * Places the home screen's library cover row inside a lazy list by handing its data, focus
 * requesters and shared focus state to LibraryCoverRowSection. Up and down key presses move focus
 * to neighbouring home sections. Up goes to the resume row when there are resume items, otherwise
 * to the hero's primary action. Down goes to the first view whose content row can take focus.
 * Whether the row holds focus is kept in libraryRowHasFocus, and each change is logged, so sibling
 * sections and the focus helpers read the same state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.HttpUrl

@Composable
internal fun LazyItemScope.LibraryCoverRowItem(
    baseUrl: HttpUrl,
    visibleViews: List<BaseItemDto>,
    imageLoader: ImageLoader,
    pagePad: Dp,
    cardGap: Dp,
    onOpenView: (viewId: String, title: String) -> Unit,
    lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    libraryRowHasFocus: MutableState<Boolean>,
    server: StoredServer,
    session: StoredSession,
    libraryRowListState: LazyListState,
    lowEndUiDevice: Boolean,
    selectedViewIndex: MutableState<Int>,
    carouselViews: List<BaseItemDto>,
    lastUserSelectAt: MutableState<Long>,
    libraryCardFocusByViewId: Map<String, FocusRequester>,
    resumeItems: List<BaseItemDto>,
    scope: CoroutineScope,
    focusMoveJob: MutableState<Job?>,
    focusMoveTag: MutableState<String?>,
    resumeRowFirstFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    listState: LazyListState,
    resumeRowListState: LazyListState,
    boxScope: BoxWithConstraintsScope,
    resumeRowHasFocus: MutableState<Boolean>,
    resumeFirstItemHasFocus: MutableState<Boolean>,
    heroDetailsFocus: FocusRequester,
    lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    heroActionHasFocus: MutableState<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    rowCache: SnapshotStateMap<String, RowState>,
    viewRowFirstFocusById: Map<String, FocusRequester>,
    viewRowListStateById: Map<String, LazyListState>,
    viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
) {
    // The selected index is clamped into the visible views' range, because selectedViewIndex is
    // shared with the carousel and can point past this list. The focus recorder is remembered per
    // lastFocusedHomeTarget, so recomposition reuses the same callback instance.
    LibraryCoverRowSection(
        title = "媒体库分区",
        baseUrl = baseUrl,
        views = visibleViews,
        imageLoader = imageLoader,
        pagePad = pagePad,
        cardGap = cardGap,
        subtitle = "快速进入不同库",
        selectedIndex = selectedViewIndex.value.coerceIn(0, visibleViews.lastIndex),
        onUserRequestedIndex = CarouselSelectCallback(carouselViews, selectedViewIndex, lastUserSelectAt),
        onOpenView = onOpenView,
        libraryFocusRequester = LibraryCardFocusLookup(libraryCardFocusByViewId),
        onAnyLibraryCardFocused = remember(lastFocusedHomeTarget) { LibraryRowFocusRecorder(lastFocusedHomeTarget) },
        onUp =
            {
                if (resumeItems.isNotEmpty()) {
                    // Tagged "libraryUp" so focus-move jobs and logs can tell this jump apart from
                    // other moves into the resume row.
                    focusResumeRowFromContent(resumeItems, scope, focusMoveJob, focusMoveTag, server, session, lowEndUiDevice, resumeRowFirstFocus, heroPlayFocus, listState, resumeRowListState, boxScope, resumeRowHasFocus, resumeFirstItemHasFocus, "libraryUp", true)
                } else {
                    // With no resume items, the resume row has nothing to focus, so up skips
                    // straight to the hero.
                    focusHeroPrimaryFromContent(heroDetailsFocus, heroPlayFocus, lastHeroFocusTarget, scope, focusMoveJob, focusMoveTag, lowEndUiDevice, listState, server, session, boxScope, heroActionHasFocus, heroChromeHasFocus)
                }
            },
        onDown =
            {
                // Consume the key even when no content row below can take focus.
                firstViewIndexWithFocusableRow(visibleViews, rowCache)?.let {
                    // The index found above is passed as the target view. The helper's Boolean
                    // result becomes the handler's result, and a null lookup falls back to true so
                    // the key is still consumed.
                    focusViewRowFromContent(visibleViews, scope, focusMoveJob, focusMoveTag, server, session, resumeItems, lowEndUiDevice, rowCache, resumeRowFirstFocus, heroPlayFocus, viewRowFirstFocusById, viewRowListStateById, listState, boxScope, viewRowHasFocusById, libraryRowListState, selectedViewIndex, libraryCardFocusByViewId, libraryRowHasFocus, it, "libraryDown", true)
                } ?: true
            },
        onLibraryRowFocusChanged = remember(libraryRowHasFocus, server, session) {
            { focused: Boolean ->
                if (libraryRowHasFocus.value != focused) {
                    // Writing only on an actual change avoids redundant snapshot writes and
                    // repeated log lines when focus moves between cards within the row.
                    libraryRowHasFocus.value = focused
                    // Logged with the server and session so focus traces can be told apart per
                    // account.
                    focusLog(server, session, "libraryRowFocus=$focused")
                }
            }
        },
        libraryRowListState = libraryRowListState,
        lowEndUiDevice = lowEndUiDevice,
    )
}
