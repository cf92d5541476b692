package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl

/**
 * Content of one lazy-list item: the season's episode rail. All inputs are captured at
 * construction, so showing new data needs a new instance.
 */
internal class EpisodeRailItem(
    private val seasonEpisodes: List<BaseItemDto>,
    private val item: BaseItemDto,
    private val url: HttpUrl,
    private val loader: ImageLoader,
    private val state: LazyListState,
    private val rowEndPad: Dp,
    private val outerPadH: Dp,
    private val onOpenDetails: (String) -> Unit,
    private val currentEpisodeIndex: Int,
    private val episodeEntryFocus: FocusRequester,
    private val secondaryActionLabel: String,
    private val primaryActionFocus: FocusRequester,
    private val secondaryActionFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val lastHeroAnchor: MutableState<EpisodeHeroAnchor>,
    private val listState: LazyListState,
    private val lowEndUiDevice: Boolean,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, flags: Int) {
        // The body is skipped only when the flags mark the inputs unchanged and the composer
        // allows skipping. Otherwise the rail is composed again.
        if (flags and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end tracing are guarded by the same check, so they always stay paired.
            if (isTraceInProgress()) {
                traceEventStart(-2061088683, flags, -1, "com.dorrilin.emby.ui.screens.EpisodeDetailsContent.<anonymous>.<anonymous>.<anonymous> (EpisodeDetailsContent.kt:302)")
            }
            // The chip count follows seasonEpisodes.size. For example, 12 episodes give a chip
            // built from 12.
            val chipText = buildDetailsCountChipText(seasonEpisodes.size, "\u96c6")
            // Keep the open callback stable until onOpenDetails changes
            composer.startReplaceableGroup(-1163560576)
            val callbackChanged = composer.changed(onOpenDetails)
            var remembered = composer.rememberedValue()
            // rememberedValue() returns Composer.Empty on first composition, so the adapter is
            // created then. After that it is created again only when changed() reports a new
            // onOpenDetails.
            if (callbackChanged || remembered === Composer.Empty) {
                remembered = EpisodeRailOpenDetails(onOpenDetails)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenEpisode = remembered as (BaseItemDto) -> Unit
            // This must close the group opened above before the next composable call, or the group
            // structure no longer matches.
            composer.endReplaceableGroup()
            // item.id is passed so the rail knows the current episode. Focus and hero-anchor state
            // go to each episode through the item modifier.
            EpisodeRailSection(
                "本季分集",
                "左右切换",
                chipText,
                seasonEpisodes,
                item.id,
                url,
                loader,
                state,
                rowEndPad,
                Modifier.padding(horizontal = outerPadH),
                EpisodeRailItemModifier(currentEpisodeIndex, episodeEntryFocus, secondaryActionLabel, primaryActionFocus, secondaryActionFocus, scope, lastHeroAnchor, listState, lowEndUiDevice),
                onOpenEpisode,
                composer,
                2363446,
                0,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
