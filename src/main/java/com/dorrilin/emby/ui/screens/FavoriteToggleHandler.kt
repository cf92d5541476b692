/*
 * Toggles an item's favorite flag from the home screen. It asks the server to favorite or
 * unfavorite the item, then passes the new flag and every hero, row and disk cache to
 * HomeScreenActions.applyFavoriteStateLocally, and finally shows a short toast. The local update
 * runs only after the server call returns without throwing. A failed request leaves the caches
 * untouched and logs a warning with a failure toast instead.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private class FavoriteToggleHandler(
    private val scope: CoroutineScope,
    private val api: EmbyApi,
    private val session: StoredSession,
    private val ctx: Context,
    private val heroCache: SnapshotStateMap<String, CachedHeroItems>,
    private val pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    private val rowCache: SnapshotStateMap<String, RowState>,
    private val cacheMutex: Mutex,
    private val container: AppContainer,
    private val server: StoredServer,
    private val diskSnapshot: MutableState<HomeCacheSnapshot?>,
    private val state: MutableState<UiState<HomePayload?>>
) : (BaseItemDto) -> Unit {
    override fun invoke(item: BaseItemDto) {
        // The work runs in a coroutine launched on scope, so invoke returns at once and the
        // outcome appears only through the caches and the toast.
        scope.launch {
            try {
                // A missing userData or a null isFavorite counts as not favorite, so such an item
                // gets favorited.
                val nowFavorite = item.userData?.isFavorite != true
                if (nowFavorite) {
                    api.favoriteItem(session.userId, item.id)
                } else {
                    api.unfavoriteItem(session.userId, item.id)
                }
                HomeScreenActions.applyFavoriteStateLocally(
                    heroCache = heroCache,
                    pendingHeroEntriesByViewId = pendingHeroEntriesByViewId,
                    rowCache = rowCache,
                    cacheMutex = cacheMutex,
                    container = container,
                    server = server,
                    session = session,
                    diskSnapshot = diskSnapshot,
                    state = state,
                    itemId = item.id,
                    isFavorite = nowFavorite
                )
                Toast.makeText(
                    ctx,
                    if (nowFavorite) "已加入收藏" else "已取消收藏",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // This runs before the log and the toast, so anything it throws skips both.
                rethrowIfCancellation(e)
                AppLog.w("Home", "切换收藏失败: item=${item.id} msg=${e.message}")
                Toast.makeText(ctx, "收藏同步失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
