/*
 * Runs as the body of a Compose DisposableEffect. It watches the host lifecycle, and on each
 * ON_RESUME it restarts a delayed focus restore and may start a delayed home-data refresh. The
 * constructor gathers all the screen state that both coroutines need. The observer passes these
 * values unchanged to homeFocusRestoreAfterDelay and refreshHomeAfterDelay, and both run on the
 * given scope. Shared MutableStates hold the pending focus job, whether the first resume has been
 * seen and the last refresh time, so the cancellation and the throttle carry across resumes.
 * Disposal goes to ResumeFocusDisposable, which gets the owner, the observer and the job state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every property is a val that is read when an event arrives. Lists such as visibleViews,
 * resumeItems and carouselViews therefore keep the contents this instance was built with. Later
 * resumes see fresh data only if the effect is recreated with new arguments.
 */
internal class HomeResumeEffect(
    val lifecycleOwner: LifecycleOwner,
    val scope: CoroutineScope,
    val resumeFocusJobState: MutableState<Job?>,
    val homeResumeFocusDelayMs: Long,
    val restoreFocusTarget: HomeFocusRestoreTarget?,
    val lowEndUiDevice: Boolean,
    val onRestoreFocusConsumed: () -> Unit,
    val visibleViews: List<BaseItemDto>,
    val server: StoredServer,
    val session: StoredSession,
    val carouselViews: List<BaseItemDto>,
    val heroDetailsFocus: FocusRequester,
    val heroPlayFocus: FocusRequester,
    val focusMoveJobState: MutableState<Job?>,
    val listState: LazyListState,
    val boxScope: BoxWithConstraintsScope,
    val heroActionHasFocusState: MutableState<Boolean>,
    val heroChromeHasFocusState: MutableState<Boolean>,
    val resumeItems: List<BaseItemDto>,
    val focusMoveTagState: MutableState<String?>,
    val resumeRowFirstFocus: FocusRequester,
    val resumeRowListState: LazyListState,
    val resumeRowHasFocusState: MutableState<Boolean>,
    val resumeFirstItemHasFocusState: MutableState<Boolean>,
    val libraryRowListState: LazyListState,
    val selectedViewIndexState: MutableState<Int>,
    val libraryCardFocusByViewId: Map<String, FocusRequester>,
    val libraryRowHasFocusState: MutableState<Boolean>,
    val rowCache: SnapshotStateMap<String, RowState>,
    val viewRowFirstFocusById: Map<String, FocusRequester>,
    val viewRowListStateById: Map<String, LazyListState>,
    val viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    val hasSeenInitialHomeResumeState: MutableState<Boolean>,
    val lastHomeReturnRefreshAtState: MutableState<Long>,
    val homeRootRefreshMutex: Mutex,
    val diskSnapshotState: MutableState<HomeCacheSnapshot?>,
    val container: AppContainer,
    val homeUiState: MutableState<UiState<HomePayload>>,
    val api: EmbyApi,
    val cacheMutex: Mutex,
    val eagerHeroRefreshBatchSize: Int,
    val heroLoadMutexByViewId: Map<String, Mutex>,
    val heroCache: SnapshotStateMap<String, CachedHeroItems>,
    val heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
    val heroMaxEntries: Int,
    val pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    val hasDisplayedRealHeroState: State<Boolean>,
    val contentRowsHaveFocusState: State<Boolean>,
    val lastUserSelectAtState: MutableState<Long>,
    val rowLoadMutexByViewId: Map<String, Mutex>
) : (DisposableEffectScope) -> DisposableEffectResult {
    // Builds the observer, registers it, and returns the disposal result. This matches the shape
    // of a DisposableEffect body.
    override fun invoke(
        effectScope: DisposableEffectScope
    ): DisposableEffectResult {
        // ── Resume-from-nav ─────────────────────────────────────────────────────
        // On RESUME it cancels any prior deferred focus job, then launches a fresh
        // HomeResumeFocusJob (the focus-restore logic).
        val lifecycle = lifecycleOwner.lifecycle
        // The observer ignores every event except ON_RESUME. When the owner is already resumed,
        // adding the observer replays ON_RESUME at once, so the first restore can start during
        // registration itself.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Cancel any previous pending launch (e.g. rapid switch-away/return)
                resumeFocusJobState.value?.cancel()
                // The new job is stored so that the next resume can cancel it, and so can the
                // disposal object, which receives this same state. Cancelling first and then
                // replacing means at most one restore launched here is pending at a time.
                resumeFocusJobState.value =
                    scope.launch {
                        // The restore gets scope as well as the focus requesters, list states and
                        // focus flags, so it can launch further work of its own, such as the move
                        // job tracked in focusMoveJobState.
                        homeFocusRestoreAfterDelay(
                            homeResumeFocusDelayMs,
                            restoreFocusTarget,
                            lowEndUiDevice,
                            onRestoreFocusConsumed,
                            visibleViews,
                            server,
                            session,
                            carouselViews,
                            heroDetailsFocus,
                            heroPlayFocus,
                            scope,
                            focusMoveJobState,
                            listState,
                            boxScope,
                            heroActionHasFocusState,
                            heroChromeHasFocusState,
                            resumeItems,
                            focusMoveTagState,
                            resumeRowFirstFocus,
                            resumeRowListState,
                            resumeRowHasFocusState,
                            resumeFirstItemHasFocusState,
                            libraryRowListState,
                            selectedViewIndexState,
                            libraryCardFocusByViewId,
                            libraryRowHasFocusState,
                            rowCache,
                            viewRowFirstFocusById,
                            viewRowListStateById,
                            viewRowHasFocusById
                        )
                    }
                // The first resume only records the time; later returns launch a
                // background refresh at most once every 4 seconds.
                val now = System.currentTimeMillis()
                // This flag lives in a MutableState passed in from outside. How long it lasts
                // therefore depends on where that state is held, not on this effect.
                if (!hasSeenInitialHomeResumeState.value) {
                    hasSeenInitialHomeResumeState.value = true
                    lastHomeReturnRefreshAtState.value = now
                } else {
                    // Example: last refresh at 10_000 ms and now 13_500 gives 3_500, which is
                    // recent, so nothing runs. At 14_000 the gap is exactly 4_000, which is not
                    // below the limit, so a refresh runs. If the wall clock moves backwards, the
                    // gap turns negative and also counts as recent.
                    val recentlyRefreshed = now - lastHomeReturnRefreshAtState.value < 4_000L
                    if (!recentlyRefreshed) {
                        // The timestamp is stored before launching. A refresh that fails or is
                        // still running therefore still blocks another one for the next 4 seconds.
                        lastHomeReturnRefreshAtState.value = now
                        // Unlike the focus restore, this job is not kept in any state. A later
                        // resume does not cancel it, and only the scope can stop it. The shared
                        // mutexes passed in serialize its cache and row work against other
                        // loaders.
                        scope.launch {
                            refreshHomeAfterDelay(
                                homeResumeFocusDelayMs,
                                visibleViews,
                                resumeItems,
                                listState,
                                lowEndUiDevice,
                                homeRootRefreshMutex,
                                diskSnapshotState,
                                container,
                                server,
                                session,
                                homeUiState,
                                api,
                                cacheMutex,
                                selectedViewIndexState,
                                eagerHeroRefreshBatchSize,
                                heroLoadMutexByViewId,
                                heroCache,
                                heroLoadStateByViewId,
                                heroMaxEntries,
                                pendingHeroEntriesByViewId,
                                hasDisplayedRealHeroState,
                                heroChromeHasFocusState,
                                heroActionHasFocusState,
                                libraryRowHasFocusState,
                                resumeRowHasFocusState,
                                contentRowsHaveFocusState,
                                lastUserSelectAtState,
                                rowLoadMutexByViewId,
                                rowCache
                            )
                        }
                    }
                }
            }
        }
        // Registration happens on every run of the effect. The matching removal has to come from
        // the returned disposable, or observers would pile up across recompositions that re-key
        // the effect.
        lifecycle.addObserver(observer)
        // The owner, the observer and the focus-job state are exactly what a disposer needs to
        // detach the observer and cancel the pending restore.
        return ResumeFocusDisposable(lifecycleOwner, observer, resumeFocusJobState)
    }
}
