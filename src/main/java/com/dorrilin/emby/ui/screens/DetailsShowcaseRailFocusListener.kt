/*
 * Scrolls a rail row so a newly focused card lands at an aligned position. When the card or one of
 * its children gains focus, tvResolveFocusAlignedRowIndex picks an anchor index using the
 * reduced-motion flag, and a null anchor means no scroll. The job holder is shared by all cards of
 * the row, so only the latest alignment scroll keeps running.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.dorrilin.emby.ui.tv.TvUiProfile
import com.dorrilin.emby.ui.tv.tvResolveFocusAlignedRowIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DetailsShowcaseRailFocusListener(
    private val effectiveRowState: LazyListState,
    private val index: Int,
    private val uiProfile: TvUiProfile,
    private val rowScope: CoroutineScope,
    private val focusAlignScrollJobDelegate: MutableState<Job?>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Focus loss is ignored, so only the card that just gained focus drives the scroll.
        if (!state.hasFocus) return
        val anchor = effectiveRowState.tvResolveFocusAlignedRowIndex(
            targetIndex = index,
            lowEndUiDevice = uiProfile.reducedMotion,
        ) ?: return

        // Cancel the earlier alignment scroll first, so quick focus moves don't leave two scrolls
        // fighting over the same row state.
        focusAlignScrollJobDelegate.value?.cancel()
        focusAlignScrollJobDelegate.value = rowScope.launch(
            block = DetailsShowcaseRailScrollToItem(
                effectiveRowState = effectiveRowState,
                anchorIndex = anchor,
                uiProfile = uiProfile,
            )
        )
    }
}
