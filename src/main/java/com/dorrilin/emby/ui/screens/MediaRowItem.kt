/*
 * Renders one lazy list row holding a media source rail with outer horizontal padding. Most
 * constructor values are not used here but passed unchanged into a MediaSourceModifier, which
 * builds each source card's modifier and key handling, so the screen's focus requesters, list
 * states and section indexes reach every card. Playback goes through a MediaSourcePlayHandler that
 * wraps onPlay. The class is itself the composable item content, so an instance can be given
 * directly to a lazy list item.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.dorrilin.emby.emby.MediaSourceInfo
import kotlinx.coroutines.CoroutineScope

/**
 * The nullable section indexes and the Boolean flags describe which other sections the screen has;
 * they are forwarded as given, with no checks here.
 */
private class MediaRowItem(
    private val mediaSources: List<MediaSourceInfo>,
    private val mediaRowState: LazyListState,
    private val rowEndPad: Dp,
    private val outerPadH: Dp,
    private val onPlay: (String) -> Unit,
    private val mediaEntryFocus: FocusRequester,
    private val hasSimilar: Boolean,
    private val hasEpisodeRail: Boolean,
    private val hasMediaInfo: Boolean,
    private val scope: CoroutineScope,
    private val secondaryActionLabel: String,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val lastHeroAnchorState: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean,
    private val mediaCardIndex: Int?,
    private val similarSectionIndex: Int?,
    private val similarRowState: LazyListState,
    private val similarEntryFocus: FocusRequester,
    private val episodeSectionIndex: Int?,
    private val episodeRailState: LazyListState,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // A new MediaSourceModifier is built on each recomposition, while remember keyed on onPlay
        // keeps one play handler instance until a different onPlay arrives, and then creates a new
        // one.
        MediaSourceRail(
            mediaSources,
            mediaRowState,
            rowEndPad,
            Modifier.padding(horizontal = outerPadH),
            MediaSourceModifier(
                mediaEntryFocus = mediaEntryFocus,
                hasSimilar = hasSimilar,
                hasEpisodeRail = hasEpisodeRail,
                hasMediaInfo = hasMediaInfo,
                scope = scope,
                secondaryActionLabel = secondaryActionLabel,
                primaryActionFocus = primaryActionFocus,
                secondaryActionFocus = secondaryActionFocus,
                lastHeroAnchorState = lastHeroAnchorState,
                listState = listState,
                lowEndUiDevice = lowEndUiDevice,
                mediaCardIndex = mediaCardIndex,
                similarSectionIndex = similarSectionIndex,
                similarRowState = similarRowState,
                similarEntryFocus = similarEntryFocus,
                episodeSectionIndex = episodeSectionIndex,
                episodeRailState = episodeRailState,
                currentEpisodeIndex = currentEpisodeIndex,
                episodeEntryFocus = episodeEntryFocus,
            ),
            remember(onPlay) { MediaSourcePlayHandler(onPlay) },
        )
    }
}
