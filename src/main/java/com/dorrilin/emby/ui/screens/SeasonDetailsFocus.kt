package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem

import kotlinx.coroutines.delay

// Scrolls the list back to the top, then moves focus to the summary panel.
internal suspend fun scrollAndFocusSummary(
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    summaryFocus: FocusRequester
) {
    // A failed scroll is swallowed so that focus still moves.
    runCatching {
        listState.tvSmoothScrollToItem(
            0,
            lowEndUiDevice
        )
    }
    // 32 ms is about two frames at 60 Hz.
    delay(32)
    runCatching { summaryFocus.requestFocus() }
}
