/*
 * Builds the home screen's resume-watching banner row as one lazy-list item and wires up how focus
 * moves in and out of it. Everything the row needs is captured in the constructor, so invoke only
 * renders ResumeBannerRowSection and routes its callbacks. Opening an item goes through
 * OpenDetailsFromHome, and focus gains are recorded through SelectResumeRowTarget. Moving up hands
 * focus to the hero via FocusHeroPrimaryFromContent, and moving down goes to the library row via
 * focusLibraryRowFromContent. Both directional handlers receive the same focusMoveJob and
 * focusMoveTag states, so they share one slot for an in-flight focus move.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvMetrics

import kotlinx.coroutines.Job

import okhttp3.HttpUrl

/**
 * Holds only references: the MutableState objects and FocusRequesters belong to the caller, so the
 * resume focus flags written here are seen by any other home-screen code reading the same states.
 */
internal class HomeResumeBannerItem(
    private val tv: TvMetrics,
    private val currentHeroEntry: HomeHeroEntry?,
    private val baseUrl: HttpUrl,
    private val resumeItems: List<BaseItemDto>,
    private val imageLoader: ImageLoader,
    private val pagePad: Dp,
    private val cardGap: Dp,
    private val onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    private val lastFocusedHomeTarget: androidx.compose.runtime.MutableState<HomeFocusRestoreTarget>,
    private val resumeRowFirstFocus: FocusRequester,
    private val resumeFirstItemHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val server: StoredServer,
    private val session: StoredSession,
    private val resumeRowHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val resumeRowListState: LazyListState,
    private val lowEndUiDevice: Boolean,
    private val heroDetailsFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val lastHeroFocusTarget: androidx.compose.runtime.MutableState<HomeHeroFocusTarget>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val focusMoveJob: androidx.compose.runtime.MutableState<Job?>,
    private val focusMoveTag: androidx.compose.runtime.MutableState<String?>,
    private val listState: LazyListState,
    private val thisBoxWithConstraints: BoxWithConstraintsScope,
    private val heroActionHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val heroChromeHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val visibleViews: List<BaseItemDto>,
    private val libraryRowListState: LazyListState,
    private val selectedViewIndex: androidx.compose.runtime.MutableState<Int>,
    private val libraryCardFocusByViewId: Map<String, FocusRequester>,
    private val libraryRowHasFocus: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Cards use tv.posterW as the banner width; the hero caption is built from the current
        // hero entry's view and item, and it is null when there is no current hero entry, so the
        // section then gets no caption.
        ResumeBannerRowSection(
            title = "继续观看",
            baseUrl = baseUrl,
            items = resumeItems,
            imageLoader = imageLoader,
            pagePad = pagePad,
            cardGap = cardGap,
            bannerW = tv.posterW,
            currentHeroText = currentHeroEntry?.let { entry -> "当前推荐：${buildHomeHeroText(entry.view, entry.item).title}" },
            onOpen = OpenDetailsFromHome(onOpenDetails, lastFocusedHomeTarget),
            firstFocusRequester = resumeRowFirstFocus,
            updateLastFocused = SelectResumeRowTarget(lastFocusedHomeTarget),
            onFocusUp = FocusHeroPrimaryFromContent(
                heroDetailsFocus = heroDetailsFocus,
                heroPlayFocus = heroPlayFocus,
                lastHeroFocusTarget = lastHeroFocusTarget,
                scope = scope,
                focusMoveJob = focusMoveJob,
                focusMoveTag = focusMoveTag,
                lowEndUiDevice = lowEndUiDevice,
                listState = listState,
                server = server,
                session = session,
                thisBoxWithConstraints = thisBoxWithConstraints,
                heroActionHasFocus = heroActionHasFocus,
                heroChromeHasFocus = heroChromeHasFocus
            ),
            onFocusDown = {
                if (visibleViews.isNotEmpty()) {
                    // Runs only when visibleViews has at least one entry, tagging the move
                    // resumeDown with focusColumn set; its Boolean result becomes the down
                    // handler's result.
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
                        configuration = thisBoxWithConstraints,
                        libraryRowHasFocus = libraryRowHasFocus,
                        transitionTag = "resumeDown",
                        focusColumn = true
                    )
                } else {
                    // With no library views there is no row below, so the handler returns true
                    // without requesting any focus change.
                    true
                }
            },
            onFirstFocusChanged = { focused ->
                if (resumeFirstItemHasFocus.value != focused) {
                    // Writes and logs only on a real change: a repeated focused=true event leaves
                    // the state untouched and adds no log line.
                    resumeFirstItemHasFocus.value = focused
                    focusLog(server, session, "resumeFirstItemFocus=$focused")
                }
            },
            onFocusChanged = { focused ->
                if (resumeRowHasFocus.value != focused) {
                    // Same change-only guard for the whole row's focus flag, which is tracked
                    // separately from the first card's flag above.
                    resumeRowHasFocus.value = focused
                    focusLog(server, session, "resumeRowFocus=$focused")
                }
            },
            listState = resumeRowListState,
            lowEndUiDevice = lowEndUiDevice
        )
    }
}
