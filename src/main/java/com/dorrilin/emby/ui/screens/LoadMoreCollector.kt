/*
 * Flow collector that triggers a next-page load for each true value it receives and ignores false
 * values. It holds the same inputs as LoadMoreAtIndex but calls loadNextPageIfNeeded directly
 * inside emit, without the retryAfterFailure argument. Because of this, emit does not return to
 * the upstream flow until that call has finished.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
	private val stateHolder: MutableState<UiState<LibraryItemsPayload>>,
	private val effectivePageSizeHolder: MutableState<Int>,
	private val lowEndUiDevice: Boolean,
	private val api: EmbyApi,
	private val session: StoredSession,
	private val parentId: String,
	private val sortFieldHolder: MutableState<LibrarySortField>,
	private val sortOrderHolder: MutableState<LibrarySortOrder>,
	private val container: AppContainer,
	private val server: StoredServer
): FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		// Every true value triggers its own call, so repeated true emissions each reach
		// loadNextPageIfNeeded.
		if (value) {
			loadNextPageIfNeeded(
				stateHolder,
				effectivePageSizeHolder,
				lowEndUiDevice,
				api,
				session,
				parentId,
				sortFieldHolder,
				sortOrderHolder,
				container,
				server
			)
		}
	}
}
