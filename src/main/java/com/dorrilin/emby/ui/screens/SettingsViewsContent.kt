/*
 * Renders the media-library toggles that decide which libraries the carousel includes, for one
 * server inside a settings column. What it shows depends on the load state of the library list. On
 * success each library becomes a row. Clicking a row launches a coroutine that rewrites that
 * server's set of disabled ids in preferences. The row for the last enabled library ignores
 * clicks, so at least one library stays on.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxLoadingStage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 媒体库开关：展示用户可见媒体库列表，勾选决定轮播是否包含。
 * 至少保留 1 个媒体库。
 */
@Composable
internal fun ColumnScope.SettingsViewsContent(
    viewsState: UiState<List<BaseItemDto>>,
    disabledViews: Set<String>,
    scope: CoroutineScope,
    container: AppContainer,
    server: StoredServer,
) {
    // Any UiState other than Loading, Error or Success renders nothing.
    when (val state = viewsState) {
        UiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                TvxLoadingStage(
                    title = "加载媒体库",
                    subtitle = "正在获取列表",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        is UiState.Error -> {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.36f),
            ) {
                Text(
                    text = "加载失败: ${state.message}",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        is UiState.Success -> {
            val views = state.value
            if (views.isEmpty()) {
                Text("暂无媒体库", style = MaterialTheme.typography.bodyMedium)
            } else {
                // enabledCount is counted once for the whole list. For example, three views with
                // two disabled gives 1, so the one remaining enabled view is locked.
                val enabledCount = views.count { it.id !in disabledViews }
                views.forEach { view ->
                    val isEnabled = view.id !in disabledViews
                    // 保底 1 个开启：如果当前是最后一个开启状态，开关不能再关
                    val isLastEnabled = isEnabled && enabledCount <= 1
                    // The row's value and supporting text follow the enabled and locked state, and
                    // an unnamed view shows a placeholder title.
                    SettingActionRow(
                        title = view.name ?: "(未命名)",
                        value = if (isEnabled) "已开启" else "已关闭",
                        supporting = if (isLastEnabled) "至少保留 1 个媒体库" else "点击切换",
                        onClick = {
                            if (!isLastEnabled) {
                                // Clicks on the locked row do nothing. Other clicks launch the
                                // write in scope, so it runs after the click returns and is
                                // cancelled along with that scope.
                                scope.launch {
                                    container.prefs.update { cur ->
                                        val perServer = cur.carouselDisabledViewsByServer.toMutableMap()
                                        // Works on mutable copies of the stored map and set, and
                                        // the result goes back through copy; a server with no
                                        // entry starts from an empty set.
                                        val current = perServer[server.id].orEmpty().toMutableSet()
                                        // An enabled view is turned off by adding its id to the
                                        // disabled set, and a disabled view is turned back on by
                                        // removing its id.
                                        if (isEnabled) current.add(view.id)
                                        else            current.remove(view.id)
                                        // An empty set removes the server's key rather than
                                        // storing an empty entry, so a server with every view
                                        // enabled has no entry in the map.
                                        if (current.isEmpty()) perServer.remove(server.id)
                                        else                   perServer[server.id] = current
                                        cur.copy(carouselDisabledViewsByServer = perServer)
                                    }
                                }
                            }
                        },
                        updateAvailable = isEnabled,
                    )
                }
            }
        }
        else -> Unit
    }
}
