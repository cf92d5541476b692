/*
 * Resolves the signed-in session to its saved server and builds that server's HTTP client, API and
 * image loader, each remembered only as long as the settings it depends on stay the same. It then
 * loads the user's top-level views once per API and user, and shows a loading line, an error
 * panel, an empty panel or a horizontal row of library cards. Focus goes first to the logout
 * button, then once per server to the first card after a non-empty list arrives. Clicking a card
 * passes its id and name to onOpenView, and the private helpers below draw the message states.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxMediaCard
import com.dorrilin.emby.ui.components.TvxMediaCardAiLabel
import com.dorrilin.emby.ui.components.TvxMediaCardLayout
import com.dorrilin.emby.ui.components.TvxPanel
import com.dorrilin.emby.ui.components.TvxStageSurface
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.focusSafeInset

@Composable
fun ViewsScreen(
    container: AppContainer,
    settings: AppSettings,
    onOpenView: (String, String) -> Unit,
    onLogout: () -> Unit
) {
    val session = settings.session
    val server = settings.servers.find { it.id == session?.serverId }
    // The server is found by matching session.serverId, so a session that points at a deleted
    // server gets the same login prompt as having no session, and nothing below runs.
    if (session == null || server == null) {
        TvScaffold(modifier = Modifier.fillMaxSize(), centerMaxWidth = 980.dp) { MissingSessionState() }
        return
    }
    val baseUrl = remember(server.baseUrl) {
        // requireNotNull throws IllegalArgumentException if normalisation returns null, so this
        // needs a base URL that normalises.
        requireNotNull(EmbyUrl.normalizeServerBaseUrl(server.baseUrl))
    }
    // A change to the token, override IP, proxy bypass, device id, cache size or proxy fingerprint
    // rebuilds the client, and through the keys below the API and image loader too.
    val httpClient = remember(server.id, server.baseUrl, session.accessToken, server.overrideIp, server.bypassSocks5Proxy, settings.deviceId, settings.maxCacheMb, settings.socks5ProxyFingerprint()) {
        container.getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
    }
    val api = remember(server.id, httpClient) {
        EmbyApi.create(container.json, server, httpClient)
    }
    // Keying on httpClient means every client rebuild also replaces the loader handed to the
    // cards.
    val imageLoader = remember(server.id, httpClient, settings.maxCacheMb) {
        container.getEmbyImageLoader(settings, server, session, settings.maxCacheMb)
    }

    // Starts as Loading so the first frame shows the loading line before the effect runs.
    var state by remember { mutableStateOf<UiState<ItemsResult>>(UiState.Loading) }
    val isLowEndDevice = remember { DeviceProfile.isPerformanceConstrainedDevice() }
    val logoutFocusRequester = remember { FocusRequester() }
    // Keyed on server.id, so switching servers clears the flag and the first card may take focus
    // again.
    var didRequestFocus by remember(server.id) { mutableStateOf(false) }

    // The effect restarts whenever api or userId changes, which cancels any request still running
    // and sets Loading again so a stale list is not shown.
    LaunchedEffect(api, session.userId) {
        state = UiState.Loading
        state = try {
            UiState.Success(api.getViews(session.userId, "ImageTags,PrimaryImageAspectRatio,CollectionType,ChildCount"))
        } catch (e: Exception) {
            // catch (Exception) also catches the CancellationException raised when the keys
            // change, so this call comes before the error mapping.
            rethrowIfCancellation(e)
            UiState.Error(mapContentLoadFailureMessage(e))
        }
    }

    TvScaffold(modifier = Modifier.fillMaxSize()) {
        val metrics = LocalTvMetrics.current
        TvxStageSurface(modifier = Modifier.fillMaxSize()) {
        // Every size below is a base value times this factor; for example, a scale of 1.5 gives
        // the logout button a minimum height of 42 × 1.5 = 63 dp.
        val ui = metrics.scale
        with(metrics) {
            Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.focusSafeInset), verticalArrangement = Arrangement.Top) {
                OutlinedButton(onClick = onLogout,
                    modifier = Modifier.padding(start = (12 * ui).dp, top = (2 * ui).dp, bottom = (4 * ui).dp)
                        .heightIn(min = (42 * ui).dp).focusRequester(logoutFocusRequester),
                    shape = RoundedCornerShape((18 * ui).dp),
                    contentPadding = PaddingValues(horizontal = (8 * ui).dp, vertical = (3 * ui).dp)
                ) { Text(text = "退出", color = Color(0xFFE7F2FF), fontSize = (14 * ui).sp, fontWeight = FontWeight.Bold) }

                // Keyed on a requester that never changes, so it runs once when the column enters
                // composition. runCatching absorbs the IllegalStateException that requestFocus
                // throws if the requester is not attached yet.
                LaunchedEffect(logoutFocusRequester) { runCatching { logoutFocusRequester.requestFocus() } }

                Spacer(modifier = Modifier.height((18 * ui).dp))
                // Copied into a local val so the when branches can smart-cast the delegated state.
                val current = state
                when (current) {
                    UiState.Loading -> CenteredMessage(message = "正在加载媒体库…")
                    is UiState.Error -> MessagePanel(title = "媒体库加载失败", message = current.message)
                    is UiState.Success -> {
                        val items = current.value.items
                        if (items.isEmpty()) {
                            MessagePanel(title = "暂无可用媒体库", message = "当前账号下没有可展示的顶级分区。")
                        } else {
                            // A new list gets a new requester, which the card at index 0 attaches
                            // to.
                            val firstItemFocusRequester = remember(items) { FocusRequester() }
                            // Move focus to the first library only once per server.
                            LaunchedEffect(items) {
                                if (!didRequestFocus) {
                                    // The flag becomes true only if requestFocus did not throw, so
                                    // a failed attempt is tried again the next time items changes.
                                    // A success moves focus away from the logout button.
                                    didRequestFocus = runCatching { firstItemFocusRequester.requestFocus() }.isSuccess
                                }
                            }
                            LazyRow(horizontalArrangement = Arrangement.spacedBy((24 * ui).dp), contentPadding = PaddingValues(horizontal = (18 * ui).dp, vertical = (22 * ui).dp), modifier = Modifier.fillMaxSize().padding(horizontal = (18 * ui).dp)) {
                                // Keying by library.id lets each card's remembered requester
                                // follow its library, not its position. LazyRow needs these keys
                                // to be unique.
                                itemsIndexed(
                                    items = items,
                                    key = { _, library -> library.id }
                                ) { index, library ->
                                    val cardFocusRequester = remember(library.id) { FocusRequester() }
                                    // Constrained devices get no image URLs at all, so the card
                                    // receives null for both poster and backdrop.
                                    val posterUrl = if (isLowEndDevice) {
                                        null
                                    } else {
                                        // The builder appends to the server's base path; for
                                        // example, a base path of /emby and id abc give
                                        // /emby/Items/abc/Images/Primary?maxWidth=960.
                                        baseUrl.newBuilder()
                                            .addPathSegment("Items")
                                            .addPathSegment(library.id)
                                            .addPathSegment("Images")
                                            .addPathSegment("Primary")
                                            .addQueryParameter("maxWidth", "960")
                                            .build()
                                            .toString()
                                    }
                                    // Built the same way as the poster, with the Backdrop image
                                    // type and a larger width cap of 1600.
                                    val backdropUrl = if (isLowEndDevice) {
                                        null
                                    } else {
                                        baseUrl.newBuilder()
                                            .addPathSegment("Items")
                                            .addPathSegment(library.id)
                                            .addPathSegment("Images")
                                            .addPathSegment("Backdrop")
                                            .addQueryParameter("maxWidth", "1600")
                                            .build()
                                            .toString()
                                    }
                                    // A null name becomes an empty title and an empty name for
                                    // onOpenView. Only the first card gets the extra requester and
                                    // a left move to logout, while Up from any card returns to
                                    // logout.
                                    TvxMediaCard(
                                        title = library.name ?: "",
                                        subtitle = null,
                                        layout = TvxMediaCardLayout.Library,
                                        aiLabel = TvxMediaCardAiLabel.Hidden,
                                        posterUrl = posterUrl,
                                        backdropUrl = backdropUrl,
                                        imageLoader = imageLoader,
                                        imageOptions = null,
                                        onClick = {
                                            onOpenView(library.id, library.name ?: "")
                                        },
                                        modifier = Modifier.focusRequester(cardFocusRequester).then(if (index == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier),
                                        focusUpRequester = logoutFocusRequester,
                                        focusLeftRequester = logoutFocusRequester.takeIf { index == 0 }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

// Shown instead of the libraries when there is no active session for a saved server.
@Composable
private fun MissingSessionState() {
    MessagePanel(title = "需要登录", message = "请先选择服务器并登录。")
}

// A single centred line, used while the libraries load.
@Composable
private fun CenteredMessage(message: String) {
    // Filling the remaining space puts the line in the middle of the area below the logout button.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = message, color = Color(0xFFE7F2FF).copy(alpha = 0.82f), fontSize = 16.sp)
    }
}

// A panel with a title and a message, for the error and empty states.
@Composable
private fun MessagePanel(title: String, message: String) {
    // Both texts take their style from the Material theme, and the message is dimmed to 82% alpha
    // under the title.
    TvxPanel(modifier = Modifier.fillMaxWidth()) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f)
        )
    }
}
