/*
 * Builds the TV home screen's sections: a hero area with top-bar buttons, title text and two
 * action buttons, plus horizontal rows of resume banners, library covers, posters or loading
 * placeholders. Each row section makes one FocusRequester per card, where the first card can share
 * a requester that the caller owns, and gets a mover function from rememberRowFocusMover. Cards
 * call that mover with a target index. The mover only stores the request, and a LaunchedEffect
 * later passes it to moveRowFocus. requestRowFocus scrolls a LazyRow and keeps trying to focus a
 * card until it is laid out. In the hero, key handlers return the caller's Boolean so that true
 * consumes the key event.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import okhttp3.HttpUrl

// The home sections: the hero carousel and the rows that HomeScreenLazyContent places, each row a
// title over a LazyRow of the row item classes.

private const val HOME_ROW_PLACEHOLDER_COUNT = 6

// Two accent colors derived from the key, so a card without artwork keeps one look.
internal fun demoAccentForKey(key: String): List<Color> {
    // Kotlin's % keeps the sign of a negative hashCode, so 360 is added and the remainder is taken
    // again to land in 0..359. For example, a hashCode of -50 gives -50, then 310, then 310. A
    // hashCode of 725 gives 5.
    val hue = ((key.hashCode() % 360) + 360) % 360
    // The second color is shifted 40 degrees and wraps past 360 (a hue of 340 gives 20). It is
    // also darker, with value 0.18 against 0.42.
    return listOf(Color.hsv(hue.toFloat(), 0.45f, 0.42f), Color.hsv(((hue + 40) % 360).toFloat(), 0.55f, 0.18f))
}

@Composable
internal fun DemoGradientArtwork(accent: List<Color>, modifier: Modifier = Modifier) {
    // Brush.linearGradient with no start or end runs corner to corner across the whole box, so the
    // accent list needs at least two colors.
    Box(modifier.background(Brush.linearGradient(accent)))
}

@Composable
private fun HomeRowTitle(title: String, pagePad: Dp, subtitle: String? = null) {
    Row(
        modifier = Modifier.padding(start = pagePad, end = pagePad, top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = Color.White)
        subtitle?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.6f)) }
    }
}

// Moves focus within a row: a move waits in pendingRowMove until moveRowFocus scrolls the row and
// focuses the card.
@Composable
private fun rememberRowFocusMover(
    rowState: LazyListState,
    focusRequesters: List<FocusRequester>,
    itemKeys: List<String>,
    lowEndUiDevice: Boolean,
): (Int) -> Unit {
    // Holds at most one pending move, so a newer request written before the effect handles it
    // replaces the older one. moveRowFocus receives the state holder itself, not just its value.
    val pendingRowMove = remember { mutableStateOf<PendingHorizontalRowFocusMove?>(null) }
    // The effect is keyed on the row state, requesters and keys, so the collector restarts with
    // the current lists whenever the row's contents change. snapshotFlow emits only changed values
    // and reports the latest one, so intermediate writes made during a move can be skipped.
    LaunchedEffect(rowState, focusRequesters, itemKeys) {
        snapshotFlow { pendingRowMove.value }.filterNotNull().collect {
            moveRowFocus(pendingRowMove, lowEndUiDevice, itemKeys, rowState, focusRequesters)
        }
    }
    // The lambda is remembered on the remembered state, so callers get the same instance across
    // recompositions. Calling it only writes state, so key handlers return at once and the scroll
    // and focus work runs in the effect's coroutine.
    return remember(pendingRowMove) { { index: Int -> pendingRowMove.value = PendingHorizontalRowFocusMove(index, 3) } }
}

// Scrolls the row to the target and focuses its card once the card is laid out.
internal suspend fun requestRowFocus(
    lowEndUiDevice: Boolean,
    itemKeys: List<String>,
    rowState: LazyListState,
    focusRequesters: List<FocusRequester>,
    targetIndex: Int,
    maxAttempts: Int,
) {
    // An empty list or an index such as -1 or size returns before any scroll happens.
    if (targetIndex !in focusRequesters.indices) return
    rowState.tvSmoothScrollToItem(targetIndex, lowEndUiDevice)
    // A maxAttempts of zero or less still gives one attempt. The delay also runs after the last
    // failed attempt, so three attempts can take about 96 ms beyond the scroll.
    repeat(maxAttempts.coerceAtLeast(1)) {
        // The check matches the LazyRow's item keys against itemKeys[targetIndex]. The card counts
        // as laid out only if the row uses the same key values that were passed in here.
        val laidOut = rowState.layoutInfo.visibleItemsInfo.any { it.key == itemKeys.getOrNull(targetIndex) }
        // requestFocus throws while the requester is not attached to a composed node. runCatching
        // turns that throw into another attempt instead of a crash.
        if (laidOut && runCatching { focusRequesters[targetIndex].requestFocus() }.isSuccess) return
        delay(32)
    }
}

/**
 * Index 0 reuses the caller's requester so outside code can move focus straight to the row's first
 * card. A count of 0 gives an empty list and ignores first.
 */
private fun rowFocusRequesters(count: Int, first: FocusRequester?): List<FocusRequester> =
    List(count) { index -> if (index == 0 && first != null) first else FocusRequester() }

/**
 * Shows the entry at currentHeroIndex over a cropped background image and a dark gradient. The top
 * bar sits top-right and the text and actions sit bottom-left. If the index is out of range, the
 * entry is null: text falls back to selectedView, the primary button gets the non-play label, the
 * details button does nothing, and no dot is highlighted. The hero reports focus through several
 * callbacks: the whole box through onHeroFocusChanged, the action row through
 * onHeroActionFocusChanged, and each button through onHeroPlayFocused with its
 * HomeHeroFocusTarget. Down on either button goes to onFocusRows.
 */
@Composable
internal fun DemoHomeHeroSection(
    heroHeight: Dp,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    selectedView: BaseItemDto?,
    heroEntries: List<HomeHeroEntry>,
    currentHeroIndex: Int,
    topBarHomeFocus: FocusRequester,
    topBarSearchFocus: FocusRequester,
    topBarLogsFocus: FocusRequester,
    topBarSettingsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    heroDetailsFocus: FocusRequester,
    onHeroFocusChanged: (FocusState) -> Unit,
    onHeroActionFocusChanged: (Boolean) -> Unit,
    onHeroPlayFocused: (HomeHeroFocusTarget) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDetails: (String) -> Unit,
    onOpenView: (String, String) -> Unit,
    onPlay: (String, Long) -> Unit,
    onHeroSlideChanged: (Int) -> Boolean,
    onFocusRows: () -> Boolean,
) {
    val tv = LocalTvMetrics.current
    val entry = heroEntries.getOrNull(currentHeroIndex)
    val view = entry?.view ?: selectedView
    val item = entry?.item
    // Without a view there is no text, so the title block is skipped and the image gets no content
    // description.
    val text = view?.let { buildHomeHeroText(it, item) }
    val backgroundRequest = rememberTvImageRequest(homeHeroBackgroundUrl(baseUrl, entry, 1280), 960, kind = TvImageKind.HERO)
    // These mirror which hero button is focused. The same holders are shared with
    // HeroSlideKeyHandler and the details content, so both see live focus.
    val playFocused = remember { mutableStateOf(false) }
    val detailsFocused = remember { mutableStateOf(false) }
    // The handler is rebuilt only when the slide callback instance changes. Passing a new lambda
    // on each recomposition would rebuild it each time.
    val slideKeys = remember(onHeroSlideChanged) { HeroSlideKeyHandler(onHeroSlideChanged, playFocused, detailsFocused) }
    // Only key-down events are considered, and the event is consumed only when onFocusRows returns
    // true. Otherwise Down falls through to normal focus search.
    val downKey = { event: androidx.compose.ui.input.key.KeyEvent ->
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onFocusRows()
    }
    Box(Modifier.fillMaxWidth().height(heroHeight).onFocusChanged(onHeroFocusChanged)) {
        // A null request leaves only the gradient scrim over the hero background.
        backgroundRequest?.let {
            AsyncImage(model = it, contentDescription = text?.title, imageLoader = imageLoader, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The scrim is darker at the top behind the top bar, clear in the middle, and darkest at
        // the bottom behind the text and buttons.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(horizontal = tv.safePadH, vertical = tv.safePadV),
            horizontalArrangement = Arrangement.spacedBy(tv.itemGap),
        ) {
            // The first button's action is HomeScreenNoOp, so it only takes focus. The other two
            // buttons open search and settings.
            listOf(
                Triple("首页", topBarHomeFocus, HomeScreenNoOp),
                Triple("搜索", topBarSearchFocus, onOpenSearch),
                Triple("设置", topBarSettingsFocus, onOpenSettings),
            ).forEach { (label, requester, action) ->
                FocusCard(onClick = action, modifier = Modifier.focusRequester(requester), contentPadding = 8.dp) {
                    Text(label, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = tv.safePadH, vertical = tv.safePadV),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            text?.let {
                Text(it.libraryName, style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = 0.72f))
                Text(it.title, style = MaterialTheme.typography.headlineMedium, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(it.subtitle, style = MaterialTheme.typography.titleSmall, color = Color.White.copy(alpha = 0.8f))
                Text(it.description, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.8f), maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // hasFocus is true while either button in this row holds focus, so the callback sees
            // the whole action row, not one button.
            Row(
                horizontalArrangement = Arrangement.spacedBy(tv.itemGap),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.onFocusChanged { onHeroActionFocusChanged(it.hasFocus) },
            ) {
                // The slide handler runs first. downKey is tried only when the slide handler does
                // not consume the event.
                FocusCard(
                    onClick = HeroActiveItemClickAction(item, onPlay, onOpenDetails, view, onOpenView),
                    modifier = Modifier
                        .focusRequester(heroPlayFocus)
                        .focusProperties(HeroFocusPropertiesLambda(topBarHomeFocus, heroDetailsFocus, onHeroSlideChanged))
                        .onFocusChanged { state ->
                            playFocused.value = state.isFocused
                            if (state.isFocused) onHeroPlayFocused(HomeHeroFocusTarget.PLAY)
                        }
                        .onPreviewKeyEvent { slideKeys(it) || downKey(it) },
                ) {
                    // The label depends on whether the entry has an item. The click action
                    // receives both item and view, so it can work with either.
                    Text(if (item != null) "播放" else "进入", style = MaterialTheme.typography.labelLarge)
                }
                FocusCard(
                    onClick = item?.let { HeroDetailsOpen(onOpenDetails, it) } ?: HomeScreenNoOp,
                    modifier = Modifier
                        .focusRequester(heroDetailsFocus)
                        .onFocusChanged { state ->
                            detailsFocused.value = state.isFocused
                            if (state.isFocused) onHeroPlayFocused(HomeHeroFocusTarget.DETAILS)
                        }
                        .onPreviewKeyEvent { slideKeys(it) || downKey(it) },
                    contentPadding = 0.dp,
                    focusedContainerColor = Color.White,
                ) {
                    // HeroSecondaryActionContent returns a composable that is invoked at once. The
                    // favorite flag is false when userData or isFavorite is null.
                    HeroSecondaryActionContent(40.dp, tv, "详情", item, item?.userData?.isFavorite == true, detailsFocused)()
                }
                // One dot per slide; the current one is white.
                heroEntries.indices.forEach { index ->
                    Box(Modifier.size(8.dp).background(Color.White.copy(alpha = if (index == currentHeroIndex) 0.95f else 0.35f), CircleShape))
                }
            }
        }
    }
}

@Composable
internal fun ResumeBannerRowSection(
    title: String,
    baseUrl: HttpUrl,
    items: List<BaseItemDto>,
    imageLoader: ImageLoader,
    pagePad: Dp,
    cardGap: Dp,
    bannerW: Dp,
    currentHeroText: String?,
    onOpen: (String) -> Unit,
    firstFocusRequester: FocusRequester,
    updateLastFocused: (String) -> Unit,
    onFocusUp: () -> Boolean,
    onFocusDown: () -> Boolean,
    onFirstFocusChanged: (Boolean) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
) {
    val tv = LocalTvMetrics.current
    // Banners are 1.6 times the given width, so a bannerW of 200 dp gives 320 dp. The image size
    // argument is then (320 × 2).toInt() = 640.
    val bannerWidth = bannerW * 1.6f
    // The requesters are keyed on count, not contents. A same-size list with new items keeps its
    // requesters by position.
    val focusRequesters = remember(items.size, firstFocusRequester) { rowFocusRequesters(items.size, firstFocusRequester) }
    val moveRowFocus = rememberRowFocusMover(listState, focusRequesters, remember(items) { items.map { it.id } }, lowEndUiDevice)
    Column(Modifier.fillMaxWidth().onFocusChanged { onFocusChanged(it.hasFocus) }) {
        HomeRowTitle(title, pagePad, currentHeroText)
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = pagePad),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
        ) {
            // ResumeBannerRowItem returns a function of the item scope and index, which is applied
            // here to each item.
            items(items.size, key = ResumeBannerRowItemKey(ResumeBannerItemKey, items)) { index ->
                ResumeBannerRowItem(
                    items, baseUrl, (bannerWidth.value * 2).toInt(), bannerWidth.value, 8f, tv, focusRequesters,
                    RoundedCornerShape(14.dp), Color.White, Color.White.copy(alpha = 0.64f),
                    { onOpen(it.id) }, onFocusUp, onFocusDown, moveRowFocus, items, { updateLastFocused(it.id) },
                    onFirstFocusChanged, 16f / 9f, imageLoader, Color.White.copy(alpha = 0.24f), RoundedCornerShape(2.dp),
                    MaterialTheme.colorScheme.primary,
                )(this, index)
            }
        }
    }
}

@Composable
internal fun LibraryCoverRowSection(
    title: String,
    baseUrl: HttpUrl,
    views: List<BaseItemDto>,
    imageLoader: ImageLoader,
    pagePad: Dp,
    cardGap: Dp,
    subtitle: String,
    selectedIndex: Int,
    onUserRequestedIndex: (Int, Boolean) -> Unit,
    onOpenView: (String, String) -> Unit,
    libraryFocusRequester: (String) -> FocusRequester?,
    onAnyLibraryCardFocused: (String) -> Unit,
    onUp: () -> Boolean,
    onDown: () -> Boolean,
    onLibraryRowFocusChanged: (Boolean) -> Unit,
    libraryRowListState: LazyListState,
    lowEndUiDevice: Boolean,
) {
    val tv = LocalTvMetrics.current
    // A caller-supplied requester for a view id is used when one exists, so outside code can focus
    // a specific library card. The list is remembered only on views, so a new
    // libraryFocusRequester lambda takes effect only after the views change.
    val focusRequesters = remember(views) { views.map { libraryFocusRequester(it.id) ?: FocusRequester() } }
    val moveRowFocus = rememberRowFocusMover(libraryRowListState, focusRequesters, remember(views) { views.map { it.id } }, lowEndUiDevice)
    Column(Modifier.fillMaxWidth().onFocusChanged { onLibraryRowFocusChanged(it.hasFocus) }) {
        HomeRowTitle(title, pagePad, subtitle)
        LazyRow(
            state = libraryRowListState,
            contentPadding = PaddingValues(horizontal = pagePad),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
        ) {
            // The row receives both selectedIndex and onUserRequestedIndex. The Boolean passed on
            // is whatever the item content reports alongside the index.
            items(views.size, key = LibraryCoverRowItemKey(LibraryCoverRowKey, views)) { index ->
                LibraryCoverRowItemContent(
                    views, baseUrl, 480, selectedIndex, tv.navCardW, 8.dp, tv, focusRequesters, RoundedCornerShape(14.dp),
                    onOpenView, { i, user -> onUserRequestedIndex(i, user) }, onAnyLibraryCardFocused, onUp, onDown, moveRowFocus,
                    views, 16f / 9f, imageLoader,
                )(this, index)
            }
        }
    }
}

@Composable
internal fun PosterRowSection(
    title: String,
    baseUrl: HttpUrl,
    items: List<BaseItemDto>,
    imageLoader: ImageLoader,
    pagePad: Dp,
    cardGap: Dp,
    posterWidth: Dp,
    preloadRegionText: String,
    posterScale: Float,
    onFocused: (String) -> Unit,
    firstPosterFocusRequester: FocusRequester?,
    onClick: (String) -> Unit,
    onRowLeft: () -> Boolean,
    onRowRight: () -> Boolean,
    onRowFocusChanged: (Boolean) -> Unit,
    lazyRowState: LazyListState,
    lowEndUiDevice: Boolean,
) {
    val tv = LocalTvMetrics.current
    // As with the banners, the first poster can share the caller's requester, and the requesters
    // are rebuilt only when the count or that requester changes.
    val focusRequesters = remember(items.size, firstPosterFocusRequester) { rowFocusRequesters(items.size, firstPosterFocusRequester) }
    val moveRowFocus = rememberRowFocusMover(lazyRowState, focusRequesters, remember(items) { items.map { it.id } }, lowEndUiDevice)
    Column(Modifier.fillMaxWidth().onFocusChanged { onRowFocusChanged(it.hasFocus) }) {
        HomeRowTitle(title, pagePad, preloadRegionText)
        LazyRow(
            state = lazyRowState,
            contentPadding = PaddingValues(horizontal = pagePad),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
        ) {
            // Supplying contentType lets LazyRow reuse item compositions only between items whose
            // type values match.
            items(items.size, key = PosterRowItemKeys(PosterRowItemKey, items), contentType = PosterRowItemTypes(items)) { index ->
                PosterRowItem(
                    items, baseUrl, (posterWidth.value * 2).toInt(), imageLoader, posterWidth, 8.dp, focusRequesters, posterScale, tv,
                    onClick, onFocused, onRowLeft, onRowRight, moveRowFocus, items,
                )(this, index)
            }
        }
    }
}

@Composable
internal fun RowLoadingSection(
    title: String,
    pagePad: Dp,
    cardGap: Dp,
    posterWidth: Dp,
    preloadRegionText: String,
    posterScale: Float,
    firstPosterFocusRequester: FocusRequester?,
    onRowLeft: () -> Boolean,
    onRowRight: () -> Boolean,
    onRowFocusChanged: (Boolean) -> Unit,
    lazyRowState: LazyListState,
    lowEndUiDevice: Boolean,
) {
    val tv = LocalTvMetrics.current
    // Always six placeholder cards. Sharing the first requester lets outside focus land on a row
    // that is still loading.
    val focusRequesters = remember(firstPosterFocusRequester) { rowFocusRequesters(HOME_ROW_PLACEHOLDER_COUNT, firstPosterFocusRequester) }
    // RowLoadingItemKey builds both this key list and the LazyRow keys below, so the laid-out
    // check in requestRowFocus can match a placeholder. The list is remembered without keys
    // because the count never changes.
    val moveRowFocus = rememberRowFocusMover(lazyRowState, focusRequesters, remember { List(HOME_ROW_PLACEHOLDER_COUNT, RowLoadingItemKey) }, lowEndUiDevice)
    Column(Modifier.fillMaxWidth().onFocusChanged { onRowFocusChanged(it.hasFocus) }) {
        HomeRowTitle(title, pagePad, preloadRegionText)
        LazyRow(
            state = lazyRowState,
            contentPadding = PaddingValues(horizontal = pagePad),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
        ) {
            // The item content is called directly with the index. Unlike the other rows, it is not
            // returned as a function and then applied to the scope.
            items(HOME_ROW_PLACEHOLDER_COUNT, key = RowLoadingItemKey) { index ->
                RowLoadingItemContent(
                    index, posterWidth.value, 8.dp, focusRequesters, onRowLeft, onRowRight, moveRowFocus, HOME_ROW_PLACEHOLDER_COUNT,
                    RoundedCornerShape(16.dp), tv, posterScale, RoundedCornerShape(4.dp),
                )
            }
        }
    }
}
