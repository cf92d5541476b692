/*
 * Starts loading the next library page from a given grid index. Each call first records the index
 * in a shared restore-index state. It then launches loadNextPageIfNeeded in the supplied scope,
 * passing the screen's state, page size, sort and server inputs. The caller returns at once, and
 * the load runs later in the coroutine.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMoreAtIndex(
	private val loadMoreScope: CoroutineScope,
	private val pendingLoadMoreRestoreIndexHolder: MutableState<Int?>,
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
): (Int) -> Unit {
	override fun invoke(firstIdx: Int) {
		// This is written synchronously, before the coroutine is launched, so the restore index is
		// already in the state when invoke returns.
		pendingLoadMoreRestoreIndexHolder.value = firstIdx
		loadMoreScope.launch {
			// Unlike LoadMoreCollector, this call passes retryAfterFailure = true.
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
				server,
				retryAfterFailure = true
			)
		}
	}
}
