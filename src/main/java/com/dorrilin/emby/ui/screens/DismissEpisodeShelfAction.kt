/*
 * Closes the episode shelf and sends focus back to a control in the bottom bar. The shelf is
 * hidden first, and then a return target is requested. That target comes from
 * bottomReturnRequester, which receives every bottom-row FocusRequester, the overlay model, the
 * episode and retry flags and the last recorded anchor.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class DismissEpisodeShelfAction(
    private val onShowEpisodeShelfChange: (Boolean) -> Unit,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
    private val bottomRewindFocus: FocusRequester,
    private val bottomPlayFocus: FocusRequester,
    private val bottomForwardFocus: FocusRequester,
    private val model: PlayerControlsOverlayModel,
    private val bottomSubtitleFocus: FocusRequester,
    private val bottomAudioFocus: FocusRequester,
    private val bottomVersionFocus: FocusRequester,
    private val bottomDanmakuFocus: FocusRequester,
    private val bottomSettingsFocus: FocusRequester,
    private val episodesAvailable: Boolean,
    private val bottomEpisodesFocus: FocusRequester,
    private val hasRetryButton: Boolean,
    private val bottomRetryFocus: FocusRequester,
    private val lastBottomAnchor: MutableState<BottomSeekReturnAnchor>,
) : () -> Unit {
    override fun invoke() {
        // Hides the shelf before any focus work, so the shelf still closes even if the focus step
        // below fails.
        onShowEpisodeShelfChange(false)
        // Any exception from choosing the requester or from requestFocus is swallowed. For
        // example, FocusRequester throws if it is not attached to a focusable node. The dismissal
        // then ends with the shelf hidden and focus left wherever it was.
        runCatching {
            PlayerControlsOverlayHelpers.bottomReturnRequester(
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
            ).requestFocus()
        }
    }
}
