/*
 * Scrolls a row when one of its items gains focus. The handler asks the row state for an aligned
 * target index, and if one comes back it smooth-scrolls there in a coroutine launched on rowScope.
 * The job is stored in shared state, so each new scroll cancels the previous one.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.dorrilin.emby.ui.tv.TvUiProfile
import com.dorrilin.emby.ui.tv.tvResolveFocusAlignedRowIndex
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class EpisodeRailFocusHandler(
    private val rowState: LazyListState,
    private val index: Int,
    private val uiProfile: TvUiProfile,
    private val rowScope: CoroutineScope,
    private val focusAlignScrollJob: MutableState<Job?>
) : Function1<FocusState, Unit> {
    override fun invoke(s: FocusState) {
        // Focus-lost events also reach this handler and are ignored.
        if (!s.hasFocus) return
        // A null result means no scroll is started.
        val resolvedIdx = rowState.tvResolveFocusAlignedRowIndex(index, uiProfile.reducedMotion)
        if (resolvedIdx != null) {
            // Cancelling first keeps rapid focus moves from leaving competing scrolls running.
            focusAlignScrollJob.value?.cancel()
            focusAlignScrollJob.value = rowScope.launch {
                // Scroll failures are ignored.
                runCatching {
                    rowState.tvSmoothScrollToItem(resolvedIdx, uiProfile.reducedMotion)
                }
            }
        }
    }
}
