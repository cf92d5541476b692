/*
 * Decides whether another library page should be requested. It reads the current UI state and the
 * grid's last visible index, then passes both to shouldAttemptLibraryLoadMore together with the
 * page-load threshold.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.dorrilin.emby.ui.UiState

internal class LoadMoreCheck(
	private val gridState: LazyGridState,
	private val pageLoadThreshold: Int,
	private val stateHolder: MutableState<UiState<LibraryItemsPayload>>
): () -> Boolean {
	override fun invoke(): Boolean {
		val current = stateHolder.value
		// Any state other than Success is passed on as a null payload.
		val payload = when (val s = current) {
			is UiState.Success -> s.value
			else -> null
		}
		// When no items are visible, -1 is used as the last index.
		val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
		return shouldAttemptLibraryLoadMore(payload, last, pageLoadThreshold)
	}
}
