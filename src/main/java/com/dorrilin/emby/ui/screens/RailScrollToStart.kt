/*
 * Scrolls listState to item 0 through smartScrollToItem, ignoring any exception thrown.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollRailToStart(
    listState: LazyListState,
    lowEndUiDevice: Boolean
) {
    runCatching { smartScrollToItem(listState, lowEndUiDevice, 0) }
}
