/*
 * Coroutine block that smooth-scrolls a lazy row to the anchor index, passing the reduced-motion
 * flag as the low-end device setting.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.dorrilin.emby.ui.tv.TvUiProfile
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.CoroutineScope

internal class DetailsShowcaseRailScrollToItem(
    private val effectiveRowState: LazyListState,
    private val anchorIndex: Int,
    private val uiProfile: TvUiProfile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are caught and dropped, including the cancellation raised when a newer focus
        // change cancels this job, so the launched coroutine ends quietly.
        runCatching {
            effectiveRowState.tvSmoothScrollToItem(
                index = anchorIndex,
                lowEndUiDevice = uiProfile.reducedMotion,
            )
        }
    }
}
