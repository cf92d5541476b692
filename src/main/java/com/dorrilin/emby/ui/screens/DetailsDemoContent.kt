package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.PlaybackInfoResponse
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * The loaded details page. Episodes use [EpisodeDetailsContent]; persons get their works; every
 * other item gets the hero with its actions, then tabs for versions, seasons and episodes, cast
 * and similar items.
 */
@Composable
internal fun DetailsDemoContent(
    api: EmbyApi,
    userId: String,
    item: BaseItemDto,
    children: ItemsResult?,
    seasonSiblings: ItemsResult?,
    episodeSiblings: ItemsResult?,
    playbackInfo: PlaybackInfoResponse?,
    nextUp: BaseItemDto?,
    similar: ItemsResult?,
    baseUrl: HttpUrl,
    embyImageLoader: ImageLoader,
    performanceMode: Boolean,
    onPlay: (String, String, Long) -> Unit,
    onOpenDetails: (String) -> Unit,
) {
    val metrics = LocalTvMetrics.current
    val preset = remember(metrics) {
        DetailsDemoPreset(
            safe = metrics.safePadH,
            topInset = metrics.safePadV,
            gap = (16.dp * metrics.scale).coerceIn(10.dp, 16.dp),
            heroHeight = (360.dp * metrics.scale).coerceIn(240.dp, 360.dp),
            titleSize = 34.sp * metrics.scale,
            metaSize = 15.sp * metrics.scale,
            bodySize = 15.sp * metrics.scale,
            chipSize = 14.sp * metrics.scale,
            radius = 14.dp,
            posterWidth = metrics.posterW,
            versionCardWidth = (260.dp * metrics.scale).coerceIn(200.dp, 260.dp),
            episodeThumbWidth = (200.dp * metrics.scale).coerceIn(140.dp, 200.dp),
        )
    }
    val heroUrl = remember(item.id, baseUrl) { buildHeroImageUrl(baseUrl, item, performanceMode) }
    // The player route takes an empty source id and 0 ticks when none is chosen.
    val play: (String, String?, Long?) -> Unit = { id, sourceId, ticks -> onPlay(id, sourceId.orEmpty(), ticks ?: 0L) }
    val resumeTicks = item.userData?.playbackPositionTicks?.takeIf { it > 0L } ?: 0L

    if (item.type == "Episode") {
        val listState = rememberLazyListState()
        EpisodeDetailsContent(
            item = item,
            episodeSiblings = episodeSiblings,
            similar = similar,
            playbackInfo = playbackInfo,
            heroUrl = heroUrl,
            baseUrl = baseUrl,
            imageLoader = embyImageLoader,
            listState = listState,
            lowEndUiDevice = performanceMode,
            primaryActionLabel = buildSeriesPrimaryActionLabel(item, item, resumeTicks),
            onPlay = { sourceId -> play(item.id, sourceId, resumeTicks) },
            onOpenDetails = onOpenDetails,
        )
        return
    }

    val scope = rememberCoroutineScope()
    val pageScrollState = rememberScrollState()
    val lastHeroAnchor = remember(item.id) { mutableStateOf("play") }
    val primaryFocus = remember(item.id) { FocusRequester() }
    val moreFocus = remember(item.id) { FocusRequester() }
    val versionsFocus = remember(item.id) { FocusRequester() }
    val seasonFocus = remember(item.id) { FocusRequester() }
    val episodeFocus = remember(item.id) { FocusRequester() }
    val peopleFocus = remember(item.id) { FocusRequester() }
    val recommendationFocus = remember(item.id) { FocusRequester() }
    val density = LocalDensity.current
    // Height of the scrolled page's viewport, measured outside the vertical scroll.
    val pageViewportHeightPx = remember { mutableStateOf(0) }

    if (item.type == "Person") {
        val works = similar?.items.orEmpty()
        Column(
            modifier = Modifier.fillMaxSize().onSizeChanged { pageViewportHeightPx.value = it.height }.verticalScroll(pageScrollState).padding(horizontal = preset.safe, vertical = preset.topInset),
            verticalArrangement = Arrangement.spacedBy(preset.gap),
        ) {
            DetailsHero(item, heroUrl, embyImageLoader, preset, performanceMode)
            Row(horizontalArrangement = Arrangement.spacedBy(preset.gap)) {
                PersonDetailsPlayButtonContent(primaryFocus, lastHeroAnchor, scope, recommendationFocus)()
                PersonDetailsDemoActionBar(moreFocus, lastHeroAnchor, scope, recommendationFocus, pageScrollState)()
            }
            if (works.isNotEmpty()) {
                DetailsSectionHeader("参演作品", "作品", buildDetailsCountChipText(works.size, "部"))
                BoxWithConstraints {
                    val viewportHeightPx = pageViewportHeightPx.value.takeIf { it > 0 } ?: with(density) { maxHeight.roundToPx() }
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(preset.gap),
                        content = RecommendationRailItems(
                            items = works,
                            baseUrl = baseUrl,
                            imageLoader = embyImageLoader,
                            preset = preset,
                            focusRequester = recommendationFocus,
                            onMoveUp = PersonDetailsRequestHeroFocus(moreFocus, primaryFocus, scope, lastHeroAnchor, pageScrollState),
                            onPrimaryItemFocusSettled = PersonDetailsAlignWorksRail(scope, viewportHeightPx, with(density) { preset.topInset.roundToPx() }, pageScrollState),
                            onItemClick = PersonDetailsOpenRelatedItem(onOpenDetails),
                        ),
                    )
                }
            }
        }
        LaunchedEffect(item.id) { runCatching { primaryFocus.requestFocus() } }
        return
    }

    // Favourite state as the server last confirmed it.
    var favorite by remember(item.id) { mutableStateOf(item.userData?.isFavorite == true) }

    // Seasons of a series are its children; a season shows its siblings and its own episodes.
    val seasonItems = when (item.type) {
        "Series" -> children?.items.orEmpty()
        "Season" -> seasonSiblings?.items.orEmpty()
        else -> emptyList()
    }
    val selectedSeasonId = remember(item.id) {
        mutableStateOf(if (item.type == "Season") item.id else seasonItems.firstOrNull()?.id.orEmpty())
    }
    var seasonEpisodes by remember(item.id) {
        mutableStateOf(if (item.type == "Season") children?.items.orEmpty() else emptyList())
    }
    LaunchedEffect(item.id, selectedSeasonId.value) {
        if (item.type != "Series" || selectedSeasonId.value.isBlank()) return@LaunchedEffect
        runCatching {
            fetchChildrenSorted("Episode", api, userId, selectedSeasonId.value)
        }.onSuccess {
            seasonEpisodes = it?.items.orEmpty()
        }.onFailure {
            rethrowIfCancellation(it)
            seasonEpisodes = emptyList()
            AppLog.w("Details", "加载分集失败: season=${selectedSeasonId.value} msg=${it.message}")
        }
    }

    val mediaSources = playbackInfo?.mediaSources.orEmpty()
    val versions = remember(mediaSources) {
        mediaSources.mapIndexed { index, source -> buildMovieVersionModel(source, index, mediaSources.size, item) }
    }
    val selectedVersionId = remember(item.id) { mutableStateOf(versions.firstOrNull()?.source?.id) }
    val selectedVersion = versions.firstOrNull { it.source.id == selectedVersionId.value }
    val people = item.people.orEmpty()
    val similarItems = similar?.items.orEmpty()

    // A series plays its next-up episode, else the first episode of the chosen season.
    val primaryPlayTarget = when (item.type) {
        "Series" -> nextUp ?: seasonEpisodes.firstOrNull()
        "Season" -> seasonEpisodes.firstOrNull { it.userData?.played != true } ?: seasonEpisodes.firstOrNull()
        else -> item
    }
    val primaryResumeTicks = primaryPlayTarget?.userData?.playbackPositionTicks?.takeIf { it > 0L } ?: 0L

    // Tab order is fixed, as requestBodyFocus expects: versions or episodes, cast, similar.
    val tabs = listOf(
        when (item.type) {
            "Series" -> "剧集"
            "Season" -> "分集"
            else -> "版本"
        },
        "演职人员",
        "相关推荐",
    )
    val tabsFocus = remember(item.id, tabs.size) { List(tabs.size) { FocusRequester() } }
    val activeTabIndex = remember(item.id) { mutableStateOf(0) }
    val activeTab = tabs.getOrNull(activeTabIndex.value)
    val onMoveUpToTabs = TabFocusRequest3(tabsFocus, activeTabIndex)

    Column(
        modifier = Modifier.fillMaxSize().onSizeChanged { pageViewportHeightPx.value = it.height }.verticalScroll(pageScrollState).padding(horizontal = preset.safe, vertical = preset.topInset),
        verticalArrangement = Arrangement.spacedBy(preset.gap),
    ) {
        DetailsHero(item, heroUrl, embyImageLoader, preset, performanceMode)
        Row(horizontalArrangement = Arrangement.spacedBy(preset.gap)) {
            PrimaryActionContent(
                item, primaryPlayTarget, primaryResumeTicks, primaryFocus, lastHeroAnchor, tabsFocus, activeTabIndex, play, selectedVersion,
            )()
            if (primaryPlayTarget != null && primaryResumeTicks > 0L) {
                DetailActionButton(
                    label = "从头播放",
                    icon = Icons.Filled.Replay,
                    primary = false,
                    modifier = Modifier.onPreviewKeyEvent(RestartKeyHandler(tabsFocus, activeTabIndex)),
                    onClick = RestartPlayAction(play, primaryPlayTarget, selectedVersion),
                )
            }
            DetailActionButton(
                label = if (favorite) "已收藏" else "收藏",
                icon = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                primary = false,
                modifier = Modifier.onPreviewKeyEvent(SeriesDetailsTabsDownKey(tabsFocus, activeTabIndex)),
                onClick = {
                    scope.launch {
                        val nowFavorite = !favorite
                        runCatching {
                            if (nowFavorite) api.favoriteItem(userId, item.id) else api.unfavoriteItem(userId, item.id)
                        }.onSuccess {
                            favorite = nowFavorite
                        }.onFailure {
                            rethrowIfCancellation(it)
                            AppLog.w("Details", "切换收藏失败: item=${item.id} msg=${it.message}")
                        }
                    }
                },
            )
            DetailUtilityButtonContent(moreFocus, lastHeroAnchor, tabsFocus, activeTabIndex)()
        }
        if (tabs.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                tabs.forEachIndexed { index, label ->
                    val active = index == activeTabIndex.value
                    FocusCard(
                        onClick = { activeTabIndex.value = index },
                        modifier = Modifier
                            .focusRequester(tabsFocus[index])
                            .onPreviewKeyEvent { event ->
                                if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                                    event.key == androidx.compose.ui.input.key.Key.DirectionDown
                                ) {
                                    RequestBodyFocusAction(
                                        item, seasonItems, activeTabIndex, versionsFocus, seasonFocus, episodeFocus, peopleFocus, recommendationFocus,
                                    )()
                                } else {
                                    false
                                }
                            },
                        shape = RoundedCornerShape(999.dp),
                        containerColor = Color.White.copy(alpha = if (active) 0.12f else 0.04f),
                        onFocusStateChanged = { focused -> if (focused) activeTabIndex.value = index },
                    ) {
                        Text(text = label, fontSize = preset.chipSize, maxLines = 1)
                    }
                }
            }
        }
        when (activeTab) {
            "版本" -> LazyRow(
                horizontalArrangement = Arrangement.spacedBy(preset.gap),
                content = MovieVersionsRowContent(
                    versions = versions,
                    selectedVersionId = selectedVersionId.value,
                    selectedIndex = versions.indexOfFirst { it.source.id == selectedVersionId.value }.coerceAtLeast(0),
                    focusRequester = versionsFocus,
                    onMoveUp = TabsFocusRequest(tabsFocus, activeTabIndex),
                    preset = preset,
                    onSelectedVersionChange = { selectedVersionId.value = it },
                    onVersionClick = PlayVersionHandler(onPlay, item, resumeTicks),
                ),
            )
            "剧集", "分集" -> Box { Column(verticalArrangement = Arrangement.spacedBy(preset.gap)) {
                if (seasonItems.size > 1 || item.type == "Series") {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = SeasonsLazyListBuilder(
                            seasonItems,
                            selectedSeasonId.value,
                            seasonFocus,
                            onMoveUpToTabs,
                            episodeFocus,
                            SeasonSelectionAction4(item, onOpenDetails, selectedSeasonId),
                            preset,
                        ),
                    )
                }
                val episodeRows = SeasonDetailsItemContent(
                    seasonEpisodes, baseUrl, embyImageLoader, 0.dp, episodeFocus,
                    { SeasonFocusOrTabs8(item, seasonItems, this@Box, seasonFocus, tabsFocus, activeTabIndex)() },
                    onOpenDetails,
                )
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 2400.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        count = seasonEpisodes.size,
                        key = SeasonDetailsItemKey(EpisodeRailItemKey, seasonEpisodes),
                        contentType = SeasonDetailsItemType(seasonEpisodes),
                    ) { index -> episodeRows(this, index) }
                }
            } }
            "演职人员" -> BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                with(PeopleGridBodyFlowContent(people, baseUrl, embyImageLoader, preset, PersonDetailsOpener14(onOpenDetails), peopleFocus, onMoveUpToTabs)) {
                    invoke()
                }
            }
            "相关推荐" -> BoxWithConstraints {
                val viewportHeightPx = pageViewportHeightPx.value.takeIf { it > 0 } ?: with(density) { maxHeight.roundToPx() }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(preset.gap),
                    content = RecommendationRailItems(
                        items = similarItems,
                        baseUrl = baseUrl,
                        imageLoader = embyImageLoader,
                        preset = preset,
                        focusRequester = recommendationFocus,
                        onMoveUp = onMoveUpToTabs,
                        onPrimaryItemFocusSettled = RailAlignHandler(scope, viewportHeightPx, with(density) { preset.topInset.roundToPx() }, pageScrollState),
                        onItemClick = RelatedClickHandler(onOpenDetails),
                    ),
                )
            }
        }
    }
    LaunchedEffect(item.id) { runCatching { primaryFocus.requestFocus() } }
}

/** Backdrop with the title, kind, meta line, chips and overview over it. */
@Composable
private fun DetailsHero(
    item: BaseItemDto,
    heroUrl: String?,
    imageLoader: ImageLoader,
    preset: DetailsDemoPreset,
    performanceMode: Boolean,
) {
    val model = remember(item) {
        DetailsHeroModel(
            title = displayTitle(item),
            kindLabel = buildDetailsCardEyebrow(item).orEmpty(),
            metaLine = listOfNotNull(
                item.productionYear?.takeIf { it > 0 }?.toString(),
                item.communityRating?.takeIf { it > 0.0 }?.let { "%.1f".format(it) },
                item.officialRating?.trim()?.takeIf { it.isNotBlank() },
                formatRuntime(item.runTimeTicks),
            ),
            chips = item.genres.orEmpty(),
            overview = normalizeDetailsOverview(item.overview),
        )
    }
    Box(modifier = Modifier.fillMaxWidth().height(preset.heroHeight)) {
        rememberTvImageRequest(heroUrl, 960, performanceMode)?.let { request ->
            AsyncImage(
                model = request,
                imageLoader = imageLoader,
                contentDescription = model.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                alpha = 0.45f,
            )
        }
        Column(
            modifier = Modifier.padding(preset.gap),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (model.kindLabel.isNotBlank()) {
                Text(text = model.kindLabel, fontSize = preset.metaSize, color = Color.White.copy(alpha = 0.7f))
            }
            Text(text = model.title, fontSize = preset.titleSize, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (model.metaLine.isNotEmpty()) {
                Text(text = model.metaLine.joinToString(" · "), fontSize = preset.metaSize, color = Color.White.copy(alpha = 0.82f))
            }
            if (model.chips.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    model.chips.forEach { SeasonMetaChip(text = it) }
                }
            }
            if (model.overview.isNotBlank()) {
                Text(
                    text = model.overview,
                    fontSize = preset.bodySize,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
