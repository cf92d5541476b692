/*
 * Renders the hero section of a home-screen lazy list as a composable lazy-item content lambda.
 * Each composition builds the callbacks the hero section needs, wrapping shared MutableState
 * holders for focus tracking, the restore target and the slide index. It then passes them, with
 * the focus requesters and image settings, into DemoHomeHeroSection. Listeners that only hold
 * state are remembered, so the same objects survive recomposition, while the row-focus action is
 * rebuilt each time from the current lists and caches.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

import okhttp3.HttpUrl

/**
 * Holds the screen-owned state holders, requesters, list states and maps by reference. Changes
 * made through the callbacks built here land in those shared holders, so the screen sees them
 * without any return value.
 */
internal class HomeHeroItemContent(
    private val heroHeight: Dp,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val selectedView: BaseItemDto?,
    private val heroEntries: List<HomeHeroEntry>,
    private val topBarHomeFocus: FocusRequester,
    private val topBarSearchFocus: FocusRequester,
    private val topBarLogsFocus: FocusRequester,
    private val topBarSettingsFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val heroDetailsFocus: FocusRequester,
    private val lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    private val onOpenSearch: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    private val onOpenView: (String, String) -> Unit,
    private val onPlay: (String, Long, HomeFocusRestoreTarget) -> Unit,
    private val latestHeroEntriesState: State<List<HomeHeroEntry>>,
    private val heroSlideIndex: MutableState<Int>,
    private val lastUserSelectAt: MutableState<Long>,
    private val heroChromeHasFocus: MutableState<Boolean>,
    private val heroActionHasFocus: MutableState<Boolean>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val api: EmbyApi,
    private val session: StoredSession,
    private val heroCache: SnapshotStateMap<String, CachedHeroItems>,
    private val pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val cacheMutex: Mutex,
    private val container: AppContainer,
    private val server: StoredServer,
    private val diskSnapshot: MutableState<HomeCacheSnapshot?>,
    private val uiState: MutableState<UiState<HomePayload>>,
    private val resumeItems: List<BaseItemDto>,
    private val visibleViews: List<BaseItemDto>,
    private val focusMoveJob: MutableState<Job?>,
    private val focusMoveTag: MutableState<String?>,
    private val lowEndUiDevice: Boolean,
    private val resumeRowFirstFocus: FocusRequester,
    private val listState: LazyListState,
    private val resumeRowListState: LazyListState,
    private val thisBoxWithConstraints: BoxWithConstraintsScope,
    private val resumeRowHasFocus: MutableState<Boolean>,
    private val resumeFirstItemHasFocus: MutableState<Boolean>,
    private val libraryRowListState: LazyListState,
    private val selectedViewIndex: MutableState<Int>,
    private val libraryCardFocusByViewId: Map<String, FocusRequester>,
    private val libraryRowHasFocus: MutableState<Boolean>,
    private val viewRowFirstFocusById: Map<String, FocusRequester>,
    private val viewRowListStateById: Map<String, LazyListState>,
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Remembered with no keys, so this listener and its handler are created once for this
        // item's composition and keep writing to the heroChromeHasFocus holder captured at that
        // time.
        val onHeroFocusChanged = remember {
            HeroChromeFocusListener(HeroChromeFocusHandler(heroChromeHasFocus))
        }
        // Also keyless, built once around the heroActionHasFocus holder.
        val onHeroActionFocusChanged = remember {
            HeroActionFocusListener(heroActionHasFocus)
        }
        // Keyed on both state holders, so a new listener is made if either holder object is
        // swapped; the same listener is passed as onHeroPlayFocused below.
        val onHeroFocused = remember(lastHeroFocusTarget, lastFocusedHomeTarget) {
            HeroFocusTargetListener(lastHeroFocusTarget, lastFocusedHomeTarget)
        }
        // Passed through unwrapped, unlike details and play, which also pass along the last
        // focused home target.
        val onOpenSearchAction = onOpenSearch
        val onOpenSettingsAction = onOpenSettings
        // Reads the restore target only when invoked, so details open with whatever target was
        // last recorded at that moment, not at composition time.
        val openHeroDetails = remember(onOpenDetails, lastFocusedHomeTarget) {
            OpenDetailsFromHome(onOpenDetails, lastFocusedHomeTarget)
        }
        val onOpenViewAction = onOpenView
        // Wraps onPlay so that playback also receives the current restore target; rebuilt only
        // when onPlay or the target holder changes.
        val playResume = remember(onPlay, lastFocusedHomeTarget) {
            PlayFromHomeOpener(onPlay, lastFocusedHomeTarget)
        }
        // Keyed on the three holders the stepper uses, so a slide change always updates the same
        // heroSlideIndex that is read below as currentHeroIndex.
        val onHeroSlideChanged = remember(
            latestHeroEntriesState,
            heroSlideIndex,
            lastUserSelectAt
        ) {
            HeroSlideStepper(
                latestHeroEntriesState = latestHeroEntriesState,
                heroSlideIndex = heroSlideIndex,
                lastUserSelectAt = lastUserSelectAt
            )
        }
        // Not remembered: a fresh action is built on every recomposition, so it always sees the
        // current resumeItems, visibleViews and per-view maps rather than ones captured earlier.
        val onFocusRowsAction = FocusFirstContentRowAction(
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
            boxScope = thisBoxWithConstraints,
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
        // Reading heroSlideIndex.value here subscribes this composition to the index, so moving
        // the slide recomposes the hero with the new current entry.
        DemoHomeHeroSection(
            heroHeight = heroHeight,
            baseUrl = baseUrl,
            imageLoader = imageLoader,
            selectedView = selectedView,
            heroEntries = heroEntries,
            currentHeroIndex = heroSlideIndex.value,
            topBarHomeFocus = topBarHomeFocus,
            topBarSearchFocus = topBarSearchFocus,
            topBarLogsFocus = topBarLogsFocus,
            topBarSettingsFocus = topBarSettingsFocus,
            heroPlayFocus = heroPlayFocus,
            heroDetailsFocus = heroDetailsFocus,
            onHeroFocusChanged = onHeroFocusChanged,
            onHeroActionFocusChanged = onHeroActionFocusChanged,
            onHeroPlayFocused = onHeroFocused,
            onOpenSearch = onOpenSearchAction,
            onOpenSettings = onOpenSettingsAction,
            onOpenDetails = openHeroDetails,
            onOpenView = onOpenViewAction,
            onPlay = playResume,
            onHeroSlideChanged = onHeroSlideChanged,
            onFocusRows = onFocusRowsAction
        )
    }
}
