/*
 * Builds the hero row of the episode list by passing EpisodeImmersiveHeader its artwork, labels
 * and play callback, and by wrapping each of its two action buttons in a focus requester, a
 * preview key handler and a focus listener. HeroSecondaryAction, PrimaryKeyHandler and
 * SecondaryKeyHandler all receive the same navigation context: the has-section flags, the nullable
 * section indices, the list and row states, the entry focus requesters and the shared
 * lastHeroAnchor state. When the secondary button gains focus, it writes SECONDARY into
 * lastHeroAnchor and launches a scroll on scope.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every value the header and its handlers need as constructor fields. The nullable indices
 * mediaCardIndex, similarSectionIndex and episodeSectionIndex are forwarded unchanged, together
 * with the matching hasMediaInfo, hasSimilar and hasEpisodeRail flags.
 */
internal class EpisodeHeroItem(
    private val heroHeight: Dp,
    private val heroUrl: String?,
    private val item: BaseItemDto,
    private val imageLoader: ImageLoader,
    private val primaryActionLabel: String?,
    private val secondaryActionLabel: String,
    private val onPlay: (String) -> Unit,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val outerPadH: Dp,
    private val outerPadV: Dp,
    private val lowEndUiDevice: Boolean,
    private val hasEpisodeRail: Boolean,
    private val hasSimilar: Boolean,
    private val hasMediaInfo: Boolean,
    private val scope: CoroutineScope,
    private val lastHeroAnchor: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val mediaCardIndex: Int?,
    private val mediaEntryFocus: FocusRequester,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester
) {
    /**
     * Because invoke extends LazyItemScope, it can be called only from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // Only the play callback is remembered, keyed on onPlay, so one HeroPlayAction instance
        // lives until the callback changes. HeroSecondaryAction and the key and focus handlers are
        // built anew on every recomposition.
        EpisodeImmersiveHeader(
            heroHeight = heroHeight,
            backdropUrl = heroUrl,
            item = item,
            imageLoader = imageLoader,
            primaryActionLabel = primaryActionLabel,
            secondaryActionLabel = secondaryActionLabel,
            onPlay = remember(onPlay) { HeroPlayAction(onPlay) },
            onSecondaryAction = HeroSecondaryAction(
                hasEpisodeRail,
                hasSimilar,
                hasMediaInfo,
                scope,
                secondaryActionLabel,
                primaryActionFocus,
                secondaryActionFocus,
                lastHeroAnchor,
                listState,
                lowEndUiDevice,
                mediaCardIndex,
                mediaEntryFocus,
                similarSectionIndex,
                similarRowState,
                similarEntryFocus,
                episodeSectionIndex,
                episodeRailState,
                currentEpisodeIndex,
                episodeEntryFocus
            ),
            primaryFocusRequester = Modifier.focusRequester(primaryActionFocus)
                .onPreviewKeyEvent(
                    PrimaryKeyHandler(
                        hasEpisodeRail,
                        hasSimilar,
                        hasMediaInfo,
                        scope,
                        secondaryActionLabel,
                        primaryActionFocus,
                        secondaryActionFocus,
                        lastHeroAnchor,
                        listState,
                        lowEndUiDevice,
                        mediaCardIndex,
                        mediaEntryFocus,
                        similarSectionIndex,
                        similarRowState,
                        similarEntryFocus,
                        episodeSectionIndex,
                        episodeRailState,
                        currentEpisodeIndex,
                        episodeEntryFocus
                    )
                ).onFocusChanged(
                    PrimaryFocusHandler(scope, lastHeroAnchor, listState, lowEndUiDevice)
                ),
            secondaryFocusRequester = Modifier.focusRequester(secondaryActionFocus)
                .onPreviewKeyEvent(
                    SecondaryKeyHandler(
                        hasEpisodeRail,
                        hasSimilar,
                        hasMediaInfo,
                        scope,
                        secondaryActionLabel,
                        primaryActionFocus,
                        secondaryActionFocus,
                        lastHeroAnchor,
                        listState,
                        lowEndUiDevice,
                        mediaCardIndex,
                        mediaEntryFocus,
                        similarSectionIndex,
                        similarRowState,
                        similarEntryFocus,
                        episodeSectionIndex,
                        episodeRailState,
                        currentEpisodeIndex,
                        episodeEntryFocus
                    )
                ).onFocusChanged {
                    // onFocusChanged also fires when focus leaves. This early return means the
                    // anchor is written and the scroll started only when focus arrives.
                    if (!it.hasFocus) return@onFocusChanged
                    // Remember the secondary action as hero anchor and scroll the list back to the top
                    lastHeroAnchor.value = EpisodeHeroAnchor.SECONDARY
                    // Launching on scope lets the focus callback return at once while the scroll
                    // runs.
                    scope.launch {
                        // runCatching discards any exception from the scroll, including coroutine
                        // cancellation. A failed or interrupted scroll therefore leaves
                        // lastHeroAnchor set to SECONDARY and focus where it is.
                        runCatching { smartScrollToItem(listState, lowEndUiDevice, 0) }
                    }
                },
            outerPadH = outerPadH,
            outerPadV = outerPadV,
            lowEndUiDevice = lowEndUiDevice
        )
    }
}
