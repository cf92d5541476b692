/*
 * Renders an episode's details screen as one vertical list: a hero header, then an optional rail
 * of sibling episodes, optional similar items and optional media sources. It also moves TV remote
 * focus between those sections. Which sections are present is worked out from the passed results,
 * and from that come the list indices the focus helpers scroll to. Each focus move launches a
 * coroutine that scrolls the outer list (and sometimes an inner row), then requests focus several
 * times through retryFocus. When the target section is absent, the move falls through to the next
 * one: rail, then similar, then media, then the hero. The internal top-level functions repeat
 * these moves with all of their state passed in as parameters.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.PlaybackInfoResponse
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.focusSafeInset
import com.dorrilin.emby.ui.tv.tvSmoothScrollToItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

@Composable
fun EpisodeDetailsContent(
    item: BaseItemDto,
    episodeSiblings: ItemsResult?,
    similar: ItemsResult?,
    playbackInfo: PlaybackInfoResponse?,
    heroUrl: String?,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    primaryActionLabel: String,
    onPlay: (String?) -> Unit,
    onOpenDetails: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val metrics = LocalTvMetrics.current
        val safePadH = metrics.safePadH
        val safePadV = metrics.safePadV
        // Spacing follows the metrics scale but stays within 14–22dp; for example, a scale of 0.8
        // gives 17.6dp, and a scale of 0.5 gives 11dp, which is raised to 14dp.
        val sectionSpacing = (22.dp * metrics.scale).coerceIn(14.dp, 22.dp)
        val cardW = (120.dp * metrics.scale).coerceIn(72.dp, 120.dp)
        // The hero takes 72% of the available height, clamped to 380–540dp; a 540dp screen gives
        // 388.8dp, and an 800dp screen gives 576dp, which is capped at 540dp.
        val heroHeight = (maxHeight * 0.72f).coerceIn(380.dp, 540.dp)

        val seasonItems = episodeSiblings?.items.orEmpty()
        val similarItems = similar?.items.orEmpty()
        val mediaSources = playbackInfo?.mediaSources.orEmpty()
        // The rail needs at least two siblings, so a season holding only this episode shows no
        // rail.
        val hasEpisodeRail = seasonItems.size > 1
        val hasSimilar = similarItems.isNotEmpty()
        val hasMedia = mediaSources.isNotEmpty()

        // Column positions: the hero comes first, then the episode rail, similar items and media sources.
        val episodeRailOffset = if (hasEpisodeRail) 1 else 0
        val episodeSectionIndex = if (hasEpisodeRail) 1 else null
        val similarSectionIndex = if (hasSimilar) episodeRailOffset + 1 else null
        // With all three sections present, the rail is at 1, similar at 2, the media header at 3
        // and the media row at 4; with no rail and no similar items, the media header is at 1 and
        // the row at 2.
        val mediaSectionIndex = if (hasMedia) episodeRailOffset + 1 + (if (hasSimilar) 1 else 0) else null
        val mediaCardIndex = mediaSectionIndex?.let { it + 1 }
        val secondaryActionLabel = buildEpisodeSecondaryActionLabel(hasEpisodeRail, hasSimilar, hasMedia)

        // indexOfFirst returns -1 when this episode is not among the siblings, so the result is
        // raised to 0 and the first card is used instead.
        val currentEpisodeIndex = remember(item.id, seasonItems) {
            seasonItems.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        }
        val episodeRailState = rememberLazyListState()
        val similarRowState = rememberLazyListState()
        val mediaRowState = rememberLazyListState()
        val coroutineScope = rememberCoroutineScope()
        // Focus requesters and focus flags are keyed on item.id, so opening another episode
        // creates fresh ones rather than reusing requesters bound to old nodes.
        val heroPlayFocus = remember(item.id) { FocusRequester() }
        val heroSecondaryPlayFocus = remember(item.id) { FocusRequester() }
        val episodeEntryFocus = remember(item.id) { FocusRequester() }
        val similarEntryFocus = remember(item.id) { FocusRequester() }
        val mediaEntryFocus = remember(item.id) { FocusRequester() }
        val heroHasFocus = remember(item.id) { mutableStateOf(false) }
        // Starts on SECONDARY whenever a secondary action exists; after that, the hero's
        // onFocusChanged handlers record whichever action last held focus.
        val focusedHeroAnchor = remember(item.id, secondaryActionLabel) {
            mutableStateOf(
                if (secondaryActionLabel == null) {
                    EpisodeHeroAnchor.PRIMARY
                } else {
                    EpisodeHeroAnchor.SECONDARY
                },
            )
        }

        // Moves focus to the hero play action once per episode.
        LaunchedEffect(item.id, secondaryActionLabel) {
            // The flag is set even if requestFocus throws, so a later change of
            // secondaryActionLabel for the same episode does not steal focus again.
            if (!heroHasFocus.value) {
                runCatching { heroPlayFocus.requestFocus() }
                heroHasFocus.value = true
            }
        }

        // Returns to the hero action that last had focus: first it scrolls the list to item 0 so
        // the header is composed, then it requests focus with the default six attempts.
        fun requestHeroFocus(): Boolean {
            val focusRequester = if (secondaryActionLabel != null && focusedHeroAnchor.value == EpisodeHeroAnchor.SECONDARY) {
                heroSecondaryPlayFocus
            } else {
                heroPlayFocus
            }
            // The scroll is wrapped in runCatching, so a failed scroll still lets the focus
            // attempts run.
            coroutineScope.launch {
                runCatching { smartScrollToItem(listState, lowEndUiDevice, 0) }
                retryFocus(focusRequester)
            }
            return true
        }

        // Without media it falls back to the hero; otherwise it scrolls to the media row and then
        // tries mediaEntryFocus eight times, 38ms apart.
        fun requestMediaFocus(): Boolean {
            if (!hasMedia) return requestHeroFocus()
            coroutineScope.launch {
                mediaCardIndex?.let { index ->
                    runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
                }
                retryFocus(mediaEntryFocus, attempts = 8, stepDelayMs = 38L)
            }
            return true
        }

        // Falls back to media and then to the hero when there are no similar items; the move still
        // returns true because focus is sent somewhere.
        fun requestSimilarFocus(): Boolean {
            if (!hasSimilar) {
                return if (hasMedia) requestMediaFocus() else requestHeroFocus()
            }
            coroutineScope.launch {
                similarSectionIndex?.let { index ->
                    runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
                }
                // similarEntryFocus is attached only to card 0, so the row is scrolled back to the
                // start to make sure that card is composed before focus is requested.
                runCatching { similarRowState.tvSmoothScrollToItem(0, lowEndUiDevice) }
                retryFocus(similarEntryFocus, attempts = 8, stepDelayMs = 38L)
            }
            return true
        }

        // The fallback order here, similar then media then the hero, matches the order of the
        // sections below the rail.
        fun requestEpisodeRailFocus(): Boolean {
            if (!hasEpisodeRail) {
                return when {
                    hasSimilar -> requestSimilarFocus()
                    hasMedia -> requestMediaFocus()
                    else -> requestHeroFocus()
                }
            }
            coroutineScope.launch {
                episodeSectionIndex?.let { index ->
                    runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
                }
                // The entry requester sits on the current episode's card, so the rail is scrolled
                // to currentEpisodeIndex first so that card exists when focus is requested.
                runCatching { episodeRailState.tvSmoothScrollToItem(currentEpisodeIndex, lowEndUiDevice) }
                retryFocus(episodeEntryFocus, attempts = 8, stepDelayMs = 38L)
            }
            return true
        }

        // Unlike the other moves, this returns false when no section exists below the hero,
        // telling the hero's handler that focus was not moved.
        fun requestTopContentFocusFromHero(): Boolean = when {
            hasEpisodeRail -> requestEpisodeRailFocus()
            hasSimilar -> requestSimilarFocus()
            hasMedia -> requestMediaFocus()
            else -> false
        }

        // Horizontal padding is zero at the column level, because the hero and media row take
        // safePadH themselves. The bottom adds safePadV to the focus inset so the last section can
        // scroll clear of the screen edge.
        val episodeDetailsContentPadding = PaddingValues(
            start = 0.dp,
            top = metrics.focusSafeInset,
            end = 0.dp,
            bottom = safePadV + metrics.focusSafeInset,
        )
        val episodeDetailsArrangement = Arrangement.spacedBy(sectionSpacing)

        LazyColumn(
            state = listState,
            contentPadding = episodeDetailsContentPadding,
            reverseLayout = false,
            verticalArrangement = episodeDetailsArrangement,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The hero is always item 0, which is why every hero focus move scrolls to index 0.
            item {
                EpisodeImmersiveHeader(
                    heroHeight,
                    heroUrl,
                    item,
                    imageLoader,
                    primaryActionLabel,
                    secondaryActionLabel,
                    { onPlay(null) },
                    { requestTopContentFocusFromHero() },
                    Modifier
                        .focusRequester(heroPlayFocus)
                        .onFocusChanged {
                            // Recording the anchor here is what lets requestHeroFocus return to
                            // the primary action after the user leaves the hero from it.
                            if (it.isFocused) {
                                focusedHeroAnchor.value = EpisodeHeroAnchor.PRIMARY
                            }
                        },
                    Modifier
                        .focusRequester(heroSecondaryPlayFocus)
                        .onFocusChanged {
                            // Same as above, for the secondary action.
                            if (it.isFocused) {
                                focusedHeroAnchor.value = EpisodeHeroAnchor.SECONDARY
                            }
                        },
                    safePadH,
                    safePadV,
                    lowEndUiDevice,
                )
            }
            // Items are added only for sections that are present, so the list positions match the
            // indices computed above.
            if (hasEpisodeRail) {
                item {
                    EpisodeRailSection(
                        "Episodes",
                        null,
                        null,
                        seasonItems,
                        item.id,
                        baseUrl,
                        imageLoader,
                        episodeRailState,
                        cardW,
                        Modifier,
                        { _, index ->
                            if (index == currentEpisodeIndex) Modifier.focusRequester(episodeEntryFocus) else Modifier
                        },
                        EpisodeRailOpenDetails(onOpenDetails),
                    )
                }
            }
            // The current item id is passed as null here, unlike the episode rail, which passes
            // item.id.
            if (hasSimilar) {
                item {
                    EpisodeRailSection(
                        "More Like This",
                        null,
                        null,
                        similarItems,
                        null,
                        baseUrl,
                        imageLoader,
                        similarRowState,
                        cardW,
                        Modifier,
                        { _, index ->
                            if (index == 0) Modifier.focusRequester(similarEntryFocus) else Modifier
                        },
                        RelatedItemClick(onOpenDetails),
                    )
                }
            }
            // Media takes two list items: the section at mediaSectionIndex and the row of source
            // actions at mediaCardIndex.
            if (hasMedia) {
                item { MediaSourceSection(mediaSources, safePadH)(this) }
                item {
                    LazyRow(
                        state = mediaRowState,
                        contentPadding = PaddingValues(horizontal = safePadH),
                        horizontalArrangement = Arrangement.spacedBy(sectionSpacing),
                    ) {
                        // Each source action plays through onPlay with that source, while the
                        // hero's play action calls onPlay(null). The modifier builder receives the
                        // same focus state and indices as the top-level helpers, so it can route
                        // remote keys from a media card to the other sections.
                        itemsIndexed(mediaSources) { index, source ->
                            EpisodeHeroAction(
                                source.name.orEmpty(),
                                { },
                                { MediaSourcePlayHandler(onPlay)(source) },
                                MediaSourceModifier(
                                    mediaEntryFocus, hasSimilar, hasEpisodeRail, hasMedia, coroutineScope, secondaryActionLabel,
                                    heroPlayFocus, heroSecondaryPlayFocus, focusedHeroAnchor, listState, lowEndUiDevice, mediaCardIndex,
                                    similarSectionIndex, similarRowState, similarEntryFocus, episodeSectionIndex, episodeRailState,
                                    currentEpisodeIndex, episodeEntryFocus,
                                )(source, index),
                                cardW,
                                sectionSpacing,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Requests focus several times, since the target may not be laid out yet.
private suspend inline fun retryFocus(target: FocusRequester, attempts: Int = 6, stepDelayMs: Long = 42L) {
    // The first attempt runs at once, and each later one waits stepDelayMs first; the defaults
    // give six requests over about 210ms, while eight attempts at 38ms span about 266ms.
    for (attempt in 0 until attempts) {
        if (attempt > 0) {
            delay(stepDelayMs)
        }
        // Failures are swallowed and attempts continue even after focus lands, so each attempt
        // calls requestFocus again.
        runCatching { target.requestFocus() }
    }
}

/**
 * A single place that scrolls the outer list; every focus move goes through it with the device's
 * low-end flag.
 */
internal suspend fun smartScrollToItem(
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    index: Int,
) {
    listState.tvSmoothScrollToItem(index, lowEndUiDevice)
}

// The hero, similar, media and rail focus moves of EpisodeDetailsContent, for the key handlers that
// live outside it.
internal fun requestHeroFocus(
    secondaryActionLabel: String?,
    primaryActionFocus: FocusRequester,
    secondaryActionFocus: FocusRequester,
    scope: CoroutineScope,
    lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
): Boolean {
    // The secondary action is chosen only when a secondary label exists and it was the last hero
    // action to hold focus; otherwise the primary action is used.
    val focusRequester = if (secondaryActionLabel != null && lastHeroAnchorState.value == EpisodeHeroAnchor.SECONDARY) {
        secondaryActionFocus
    } else {
        primaryActionFocus
    }
    scope.launch {
        runCatching { smartScrollToItem(listState, lowEndUiDevice, 0) }
        retryFocus(focusRequester)
    }
    return true
}

/**
 * When mediaCardIndex is null, no scroll happens and only the focus attempts run.
 */
internal fun requestMediaFocus(
    hasMediaInfo: Boolean,
    scope: CoroutineScope,
    secondaryActionLabel: String?,
    primaryActionFocus: FocusRequester,
    secondaryActionFocus: FocusRequester,
    lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    mediaCardIndex: Int?,
    mediaEntryFocus: FocusRequester,
): Boolean {
    // Without media info it delegates to requestHeroFocus with the same hero state, so it still
    // returns true.
    if (!hasMediaInfo) {
        return requestHeroFocus(secondaryActionLabel, primaryActionFocus, secondaryActionFocus, scope, lastHeroAnchorState, listState, lowEndUiDevice)
    }
    scope.launch {
        mediaCardIndex?.let { index ->
            runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
        }
        retryFocus(mediaEntryFocus, attempts = 8, stepDelayMs = 38L)
    }
    return true
}

/**
 * Takes the media and hero parameters only so it can pass them on when there are no similar items.
 */
internal fun requestSimilarFocus(
    hasSimilar: Boolean,
    hasMediaInfo: Boolean,
    scope: CoroutineScope,
    secondaryActionLabel: String?,
    primaryActionFocus: FocusRequester,
    secondaryActionFocus: FocusRequester,
    lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    mediaCardIndex: Int?,
    mediaEntryFocus: FocusRequester,
    similarSectionIndex: Int?,
    similarRowState: LazyListState,
    similarEntryFocus: FocusRequester,
): Boolean {
    // Falls back to media, which can in turn fall back to the hero.
    if (!hasSimilar) {
        return requestMediaFocus(hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchorState, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus)
    }
    scope.launch {
        similarSectionIndex?.let { index ->
            runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
        }
        runCatching { similarRowState.tvSmoothScrollToItem(0, lowEndUiDevice) }
        retryFocus(similarEntryFocus, attempts = 8, stepDelayMs = 38L)
    }
    return true
}

/**
 * The widest move: it carries every section's state because its fallback can reach any of the
 * other sections.
 */
internal fun requestEpisodeRailFocus(
    hasEpisodeRail: Boolean,
    hasSimilar: Boolean,
    hasMediaInfo: Boolean,
    scope: CoroutineScope,
    secondaryActionLabel: String?,
    primaryActionFocus: FocusRequester,
    secondaryActionFocus: FocusRequester,
    lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    listState: LazyListState,
    lowEndUiDevice: Boolean,
    mediaCardIndex: Int?,
    mediaEntryFocus: FocusRequester,
    similarSectionIndex: Int?,
    similarRowState: LazyListState,
    similarEntryFocus: FocusRequester,
    episodeSectionIndex: Int?,
    episodeRailState: LazyListState,
    currentEpisodeIndex: Int,
    episodeEntryFocus: FocusRequester,
): Boolean {
    // Falls through to similar, then media, then the hero; it never returns false.
    if (!hasEpisodeRail) {
        return requestSimilarFocus(hasSimilar, hasMediaInfo, scope, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, lastHeroAnchorState, listState, lowEndUiDevice, mediaCardIndex, mediaEntryFocus, similarSectionIndex, similarRowState, similarEntryFocus)
    }
    scope.launch {
        episodeSectionIndex?.let { index ->
            runCatching { smartScrollToItem(listState, lowEndUiDevice, index) }
        }
        // Scrolls the rail to the current episode's card, where episodeEntryFocus is expected to
        // be attached, before the eight focus attempts.
        runCatching { episodeRailState.tvSmoothScrollToItem(currentEpisodeIndex, lowEndUiDevice) }
        retryFocus(episodeEntryFocus, attempts = 8, stepDelayMs = 38L)
    }
    return true
}
