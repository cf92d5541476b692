/*
 * Lays out the episode shelf overlay from the player controls state. It sizes the shelf padding,
 * poster and pixel width from TV metrics and display density. It builds a shelf model from the
 * season's episodes and hands EpisodeShelfOverlay an actions bundle. That bundle reads its dismiss
 * and select callbacks through State holders. Dismissing runs DismissEpisodeShelfAction, which
 * hides the shelf and moves focus to a bottom-row control. Selecting passes the episode id to
 * onPlayOther.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.dorrilin.emby.ui.tv.TvMetrics

internal class EpisodeShelfContent(
    private val tv: TvMetrics,
    private val context: Context,
    private val lowEndUiDevice: Boolean,
    private val model: PlayerControlsOverlayModel,
    private val onPlayOther: (String) -> Unit,
    private val imageLoader: ImageLoader,
    private val episodesAvailable: Boolean,
    private val controlsGap: Dp,
    private val onShowEpisodeShelfChange: (Boolean) -> Unit,
    private val bottomRewindFocus: FocusRequester,
    private val bottomPlayFocus: FocusRequester,
    private val bottomForwardFocus: FocusRequester,
    private val bottomSubtitleFocus: FocusRequester,
    private val bottomAudioFocus: FocusRequester,
    private val bottomVersionFocus: FocusRequester,
    private val bottomDanmakuFocus: FocusRequester,
    private val bottomSettingsFocus: FocusRequester,
    private val bottomEpisodesFocus: FocusRequester,
    private val hasRetryButton: Boolean,
    private val bottomRetryFocus: FocusRequester,
    private val lastBottomAnchor: MutableState<BottomSeekReturnAnchor>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Scales 8 dp by the TV scale and clamps it to 6–10 dp. A scale of 1.5 gives 12 dp, which
        // is clamped to 10 dp.
        val shelfPadding = (8.dp * tv.scale).coerceIn(6.dp, 10.dp)
        // Takes 96% of the landscape poster width, clamped to 188–270 dp. A 250 dp poster gives
        // 240 dp, and a 300 dp poster gives 288 dp, which is capped at 270 dp.
        val shelfPoster = (tv.posterWLandscape * 0.96f).coerceIn(188.dp, 270.dp)
        val density = context.resources.displayMetrics.density
        // Computes the target width in pixels as density × poster dp × multiplier, then clamps it
        // to 280 up to 440 or 560 px. At density 2 with a 200 dp poster, a normal device gets 580
        // px, capped to 560. A low-end device gets 500 px, capped to 440. The width is recomputed
        // only when the poster size, the low-end flag or the density changes.
        val shelfWidth = remember(shelfPoster, lowEndUiDevice, density) {
            val multiplier = if (lowEndUiDevice) 1.25f else 1.45f
            val maxWidthPx = if (lowEndUiDevice) 440 else 560
            val widthPx = (context.resources.displayMetrics.density * shelfPoster.value * multiplier).toInt()
            widthPx.coerceIn(280, maxWidthPx)
        }
        // The shelf model is rebuilt only when the episodes, the playing item, the base URL or the
        // target width changes. `run` just returns the remembered value.
        val shelfModel = run {
            remember(
                model.seasonEpisodes,
                model.playingItemId,
                model.baseUrl,
                shelfWidth
            ) {
                buildEpisodeShelfModel(
                    seasonEpisodes = model.seasonEpisodes,
                    playingItemId = model.playingItemId,
                    baseUrl = model.baseUrl,
                    targetWidthPx = shelfWidth,
                )
            }
        }
        // A new dismiss action is built on every recomposition. rememberUpdatedState keeps the
        // same State object and updates only its value, so the shelf always calls the latest
        // requesters and flags.
        val dismissAction = rememberUpdatedState(
            DismissEpisodeShelfAction(
                onShowEpisodeShelfChange = onShowEpisodeShelfChange,
                animatedVisibilityScope = animatedVisibilityScope,
                bottomRewindFocus = bottomRewindFocus,
                bottomPlayFocus = bottomPlayFocus,
                bottomForwardFocus = bottomForwardFocus,
                model = model,
                bottomSubtitleFocus = bottomSubtitleFocus,
                bottomAudioFocus = bottomAudioFocus,
                bottomVersionFocus = bottomVersionFocus,
                bottomDanmakuFocus = bottomDanmakuFocus,
                bottomSettingsFocus = bottomSettingsFocus,
                episodesAvailable = episodesAvailable,
                bottomEpisodesFocus = bottomEpisodesFocus,
                hasRetryButton = hasRetryButton,
                bottomRetryFocus = bottomRetryFocus,
                lastBottomAnchor = lastBottomAnchor,
            ),
        )
        val selectAction = remember(onPlayOther) {
            SelectEpisodeAction(onPlayOther = onPlayOther)
        }
        val selectActionState = rememberUpdatedState(selectAction)
        // Because the keys are the stable State holders, the actions bundle is rebuilt only when
        // the image loader or the low-end flag changes. New callbacks still reach it through the
        // states.
        val shelfActions = remember(
            imageLoader,
            lowEndUiDevice,
            dismissAction,
            selectActionState,
        ) {
            EpisodeShelfActions(
                imageLoader = imageLoader,
                lowEndUiDevice = lowEndUiDevice,
                onDismissState = dismissAction,
                onSelectEpisodeState = selectActionState,
            )
        }
        // The overlay is shown only when the model asks for the shelf and episodes are available.
        // If either is false, the overlay stays hidden.
        EpisodeShelfOverlay(
            visible = model.showEpisodeShelf && episodesAvailable,
            shelfPadding = shelfPadding,
            shelfPoster = shelfPoster,
            controlsGap = controlsGap,
            shelfModel = shelfModel,
            actions = shelfActions,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
