/*
 * Renders a search page for the logged-in server and runs a debounced item search as the user
 * types. SearchScreen resolves the active session's server and builds an HTTP client, an API and
 * an image loader, each remembered against the connection settings it depends on. The query and
 * the results live in two remembered state holders: the input pane writes the query, a keyed
 * effect turns each query into a UiState, and the result pane reads that state to show loading,
 * error, empty or a poster grid. Screen width picks a side-by-side or stacked layout, and only the
 * side-by-side layout lets D-pad left and right move focus between the text field and the grid.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import coil.ImageLoader
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.PosterCard
import com.dorrilin.emby.ui.components.TvxLoadingStage
import com.dorrilin.emby.ui.components.TvxPanel
import com.dorrilin.emby.ui.components.TvxStageSurface
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Entry composable for search. It falls back to a plain message when there is no session or
 * matching server. Otherwise it owns the query and result state that both panes below read or
 * write.
 */
@Composable
fun SearchScreen(
    container: AppContainer,
    settings: AppSettings,
    onOpenDetails: (String) -> Unit,
    onBack: () -> Unit
) {
    val session = settings.session
    // Finds the server whose id equals the session's serverId; if either one is missing, the
    // fallback branch below runs.
    val server = settings.servers.firstOrNull { it.id == session?.serverId }

    // Registered before the early return, so back still leaves the fallback message screen.
    BackHandler(onBack = onBack)

    if (session == null || server == null) {
        TvScaffold(Modifier.fillMaxSize(), 980.dp) {
            Text("暂无登录信息")
        }
        return
    }

    // requireNotNull throws IllegalArgumentException if normalization yields null; the result is
    // remembered per raw baseUrl string.
    val baseUrl = remember(server.baseUrl) {
        requireNotNull(EmbyUrl.normalizeServerBaseUrl(server.baseUrl))
    }
    // Computed on every recomposition and used as a key below, so a change in proxy settings
    // rebuilds the client even though the settings object itself is not a key.
    val socks5Fingerprint = settings.socks5ProxyFingerprint()
    // Any change to these keys (token, override IP, proxy bypass, device id, cache size, proxy
    // fingerprint) asks the container for a fresh client.
    val okHttp = remember(
        server.id,
        server.baseUrl,
        session.accessToken,
        server.overrideIp,
        server.bypassSocks5Proxy,
        settings.deviceId,
        settings.maxCacheMb,
        socks5Fingerprint
    ) {
        container.getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
    }
    // A new client yields a new api, and because api keys the search effect, a new api restarts
    // the current search.
    val api = remember(server.id, okHttp) { EmbyApi.create(container.json, server, okHttp) }
    // okHttp only serves as a key here; the loader itself comes from the container with the same
    // settings, server and session.
    val imageLoader = remember(server.id, okHttp, settings.maxCacheMb) {
        container.getEmbyImageLoader(settings, server, session, settings.maxCacheMb)
    }
    // Evaluated once for the life of this composition; it sets the result limit, card width, image
    // width and stacked-layout minimum height.
    val lowEndUiDevice = remember { DeviceProfile.isPerformanceConstrainedDevice() }

    val query = remember { mutableStateOf("") }
    // Starts as an empty Success, so before any typing the result pane shows its empty message
    // rather than the loading stage.
    val results = remember { mutableStateOf<UiState<List<BaseItemDto>>>(UiState.Success(emptyList())) }
    val firstInputFocus = remember { FocusRequester() }

    // Waits 260 ms before focusing the field. runCatching absorbs the exception requestFocus
    // throws when the requester is not attached yet.
    LaunchedEffect(Unit) {
        delay(260)
        runCatching { firstInputFocus.requestFocus() }
    }

    // Keyed on the query text, so each keystroke cancels the running block (its delay or its
    // request) and starts again. A blank or whitespace-only query resets to an empty list without
    // any network call.
    LaunchedEffect(api, session.userId, query.value) {
        val cleanedQuery = query.value.trim()
        if (cleanedQuery.isBlank()) {
            results.value = UiState.Success(emptyList())
            return@LaunchedEffect
        }
        // Loading is set before the debounce wait, so the pane switches to the loading stage as
        // soon as the text changes.
        results.value = UiState.Loading
        // Debounce typing: only search once the query has stayed unchanged.
        delay(350)
        // Compares against the live state after the wait; on a mismatch this run stops and leaves
        // results as they are.
        if (query.value.trim() != cleanedQuery) return@LaunchedEffect
        try {
            // Asks for movies, series and episodes across the library, sorted by name. The limit
            // is 72 on constrained devices and 120 otherwise.
            val dto = api.getItems(
                userId = session.userId,
                searchTerm = cleanedQuery,
                includeItemTypes = "Movie,Series,Episode",
                recursive = true,
                limit = if (lowEndUiDevice) 72 else 120,
                sortBy = "SortName",
                sortOrder = "Ascending",
                fields = "ImageTags,PrimaryImageAspectRatio,UserData,RunTimeTicks,ProductionYear,IndexNumber,ParentIndexNumber,SeriesName,ParentId,Genres,CommunityRating",
            )
            results.value = UiState.Success(dto.items)
        } catch (e: Exception) {
            // Cancellation caused by a newer query also reaches this catch, so it goes through
            // rethrowIfCancellation before any error state is written.
            rethrowIfCancellation(e)
            results.value = UiState.Error(mapContentLoadFailureMessage(e))
        }
    }

    TvScaffold(modifier = Modifier.fillMaxSize()) {
        val tvMetrics = LocalTvMetrics.current
        val focusManager = LocalFocusManager.current
        val resultState = results.value
        // True only for a non-empty Success. It gates the right-arrow jump, so the key does not
        // move focus when there is no grid to land on.
        val hasMobileGridResults = (resultState as? UiState.Success)?.value?.isNotEmpty() == true

        TvxStageSurface(modifier = Modifier.fillMaxSize()) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Example: a 960 dp wide box gives the side-by-side Row, while 720 dp gives the
                // stacked Column.
                val twoColumnLayout = this.maxWidth >= 860.dp
                // Scales 16 dp and clamps it: scale 1.5 gives 24 dp, clamped to 20 dp; scale 0.8
                // gives 12.8 dp, raised to 14 dp.
                val layoutGap = (16.dp * tvMetrics.scale).coerceIn(14.dp, 20.dp)
                // The minimum height only matters in the stacked layout, where the results share
                // height with the input pane.
                val resultsMinHeight = if (twoColumnLayout) {
                    0.dp
                } else if (lowEndUiDevice) {
                    280.dp
                } else {
                    360.dp
                }

                if (twoColumnLayout) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(layoutGap),
                        horizontalArrangement = Arrangement.spacedBy(layoutGap),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weights 0.34 to 1 give the input roughly a quarter of the row width
                        // (0.34 / 1.34 ≈ 25%).
                        SearchInputPane(
                            modifier = Modifier.weight(0.34f),
                            query = query.value,
                            onQueryChange = { query.value = it },
                            firstInputFocus = firstInputFocus,
                            canMoveRight = hasMobileGridResults,
                            onMoveRight = { focusManager.moveFocus(FocusDirection.Right) }
                        )

                        SearchResultPane(
                            modifier = Modifier.weight(1f),
                            state = resultState,
                            baseUrl = baseUrl,
                            imageLoader = imageLoader,
                            lowEndUiDevice = lowEndUiDevice,
                            onMoveLeft = { focusManager.moveFocus(FocusDirection.Left) },
                            onOpenDetails = onOpenDetails
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(layoutGap),
                        verticalArrangement = Arrangement.spacedBy(layoutGap)
                    ) {
                        // When stacked, the move lambdas return false and canMoveRight is off, so
                        // arrow keys fall through to default focus handling.
                        SearchInputPane(
                            modifier = Modifier.fillMaxWidth(),
                            query = query.value,
                            onQueryChange = { query.value = it },
                            firstInputFocus = firstInputFocus,
                            canMoveRight = false,
                            onMoveRight = { false }
                        )

                        SearchResultPane(
                            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = resultsMinHeight),
                            state = resultState,
                            baseUrl = baseUrl,
                            imageLoader = imageLoader,
                            lowEndUiDevice = lowEndUiDevice,
                            onMoveLeft = { false },
                            onOpenDetails = onOpenDetails
                        )
                    }
                }
            }
        }
    }
}

/**
 * Input panel with a title, the single-line query field and a one-line summary of the current
 * query; it only reports edits through onQueryChange.
 */
@Composable
internal fun SearchInputPane(
    modifier: Modifier,
    query: String,
    onQueryChange: (String) -> Unit,
    firstInputFocus: FocusRequester,
    canMoveRight: Boolean,
    onMoveRight: () -> Boolean
) {
    TvxPanel(modifier = modifier) {
        Text(
            "关键词",
            style = MaterialTheme.typography.titleSmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f)
        )

        // Pressing right in the field jumps over to the result pane when it is beside the input.
        val keyHandler = remember(canMoveRight, onMoveRight) {
            { event: KeyEvent ->
                if (canMoveRight && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                    // Returns moveFocus's Boolean, so the key event is consumed only when focus
                    // actually moved; otherwise the field handles it.
                    onMoveRight()
                } else {
                    false
                }
            }
        }
        // The focus requester is the target of the delayed initial focus request. The preview
        // handler sees keys before the text field, so right arrow can leave the field before it
        // moves the cursor.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text("输入标题 / 关键词") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(firstInputFocus)
                .onPreviewKeyEvent(keyHandler),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false
            ),
            placeholder = { Text("例如：盗梦空间 / 黑镜 / 动画") }
        )

        // Shows the raw query, untrimmed, even though the search itself trims it.
        val summary = if (query.isBlank()) "输入后自动搜索" else "关键词：${query}"
        Text(
            summary,
            style = MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f)
        )
    }
}

/**
 * Result panel driven only by the UiState it receives. Grid state and scroll scope are remembered
 * here so that focus changes on cards can scroll the grid.
 */
@Composable
internal fun SearchResultPane(
    modifier: Modifier,
    state: UiState<List<BaseItemDto>>,
    baseUrl: HttpUrl,
    imageLoader: coil.ImageLoader,
    lowEndUiDevice: Boolean,
    onMoveLeft: () -> Boolean,
    onOpenDetails: (String) -> Unit
) {
    val metrics = LocalTvMetrics.current
    val gridState = rememberLazyGridState()
    val gridScope = rememberCoroutineScope()

    // Loading gets its own column outside TvxPanel and returns early, so the Loading branch of the
    // when below has nothing to draw.
    if (state is UiState.Loading) {
        Column(
            modifier = modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy((12.dp * metrics.scale).coerceIn(10.dp, 14.dp))
        ) {
            Text(
                "搜索结果",
                style = MaterialTheme.typography.titleSmall
            )
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                TvxLoadingStage(
                    title = "正在搜索",
                    subtitle = "正在匹配影片和剧集",
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        return
    }

    TvxPanel(modifier = modifier) {
        Text(
            "搜索结果",
            style = MaterialTheme.typography.titleSmall,
        )

        when (state) {
            UiState.Loading -> {
            }
            is UiState.Error -> {
                Text("搜索失败", style = MaterialTheme.typography.titleMedium)
                // A blank error message falls back to a generic retry hint.
                Text(
                    state.message.ifBlank { "请稍后重试" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                )
            }
            is UiState.Success -> {
                val items = state.value
                if (items.isEmpty()) {
                    // An empty Success lands here both for a search with no hits and for the
                    // initial or blank-query state.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text("没找到相关内容", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "换个关键词试试",
                                style = MaterialTheme.typography.bodySmall,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)
                            )
                        }
                    }
                } else {
                    Text(
                        "共 ${items.size} 条",
                        style = MaterialTheme.typography.bodySmall,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
                    )
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Example: 900 dp of width, scale 1, not constrained: 900 / 148 = 6.08,
                        // giving 6 columns. The 12 dp gaps are not counted in this division, and a
                        // very narrow pane still gets at least one column.
                        val cardWidth = (if (lowEndUiDevice) 132.dp else 148.dp) * metrics.scale
                        val columns = (maxWidth / cardWidth).toInt().coerceAtLeast(1)
                        // Pixel width passed to the image URL builder: smaller on constrained
                        // devices to cut download and decode cost.
                        val imageWidth = if (lowEndUiDevice) 240 else 360
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            state = gridState,
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Cards are keyed by item id, so ids must be unique within the list,
                            // as lazy-grid keys require.
                            itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                                SearchResultCard(
                                    title = item.name ?: "",
                                    imageUrl = posterUrl(baseUrl, item, imageWidth),
                                    imageLoader = imageLoader,
                                    onClick = { onOpenDetails(item.id) },
                                    modifier = Modifier
                                        .onFocusChanged { focus ->
                                            // Keep the first row fully visible when focus returns to it.
                                            if (focus.isFocused && index < columns) {
                                                // Any index below the column count is in the first
                                                // row; scrolling to item 0 keeps that row fully
                                                // visible.
                                                gridScope.launch { gridState.scrollToItem(0) }
                                            }
                                        }
                                        .onPreviewKeyEvent { event ->
                                            // Left from the first column hands focus back to the input pane.
                                            if (index % columns == 0 &&
                                                event.type == KeyEventType.KeyDown &&
                                                event.key == Key.DirectionLeft
                                            ) {
                                                // Its Boolean decides whether the event is consumed;
                                                // in the stacked layout it is always false.
                                                onMoveLeft()
                                            } else {
                                                false
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}

/**
 * Thin wrapper that fixes a 2:3 poster ratio and two title lines, and forwards optional subtitle,
 * badge and progress; the search grid passes none of these.
 */
@Composable
internal fun SearchResultCard(
    title: String,
    subtitle: String? = null,
    badgeText: String? = null,
    progress: Float? = null,
    imageUrl: String?,
    imageLoader: coil.ImageLoader,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    PosterCard(
        title = title,
        imageUrl = imageUrl,
        imageLoader = imageLoader,
        onClick = onClick,
        modifier = modifier,
        aspectRatio = 2f / 3f,
        subtitle = subtitle,
        badgeText = badgeText,
        progress = progress,
        titleMaxLines = 2
    )
}


/**
 * Builds an image URL of the given width for an item. It prefers primaryImageTag, then the
 * "Primary" entry of imageTags, then the "Thumb" entry. Blank tags are skipped, and null is
 * returned when no usable tag exists, e.g. an item with only an empty Primary tag and no Thumb.
 */
internal fun posterUrl(baseUrl: HttpUrl, item: BaseItemDto, maxWidth: Int): String? {
    val primaryTag = item.primaryImageTag
        ?: item.imageTags?.get("Primary")
    val thumb = item.imageTags?.get("Thumb")
    if (!primaryTag.isNullOrBlank()) return EmbyImages.itemPrimary(baseUrl, item.id, primaryTag, maxWidth = maxWidth)
    if (!thumb.isNullOrBlank()) return EmbyImages.itemThumb(baseUrl, item.id, thumb, maxWidth = maxWidth)
    return null
}
