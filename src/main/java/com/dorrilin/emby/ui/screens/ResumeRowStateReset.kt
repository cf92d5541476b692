package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem

/**
 * Resets the resume row when focus moves to it from the content rows by scrolling the row
 * back to its first item. Returns true if the scroll succeeded.
 */
internal class ResumeRowStateReset(
    private val resumeRowListState: LazyListState,
    private val lowEndUiDevice: Boolean
) {
    suspend fun run(): Boolean {
        // runCatching catches every Throwable, including CancellationException, so a cancelled
        // scroll returns false instead of propagating.
        return runCatching {
            resumeRowListState.tvSmoothScrollToItem(0, lowEndUiDevice, animate = false)
        }.isSuccess
    }
}
