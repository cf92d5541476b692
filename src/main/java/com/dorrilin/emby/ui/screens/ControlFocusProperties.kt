/*
 * Supplies the up and down focus targets for a control by calling topReturnRequester and
 * bottomReturnRequester each time the block runs. The anchor states are read on every call, so the
 * chosen targets follow whatever the top focus listeners and other code last wrote into
 * lastTopAnchor and lastBottomAnchor.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class ControlFocusProperties(
    private val topBackFocus: FocusRequester,
    private val model: PlayerControlsOverlayModel,
    private val topNextFocus: FocusRequester,
    private val topPrevFocus: FocusRequester,
    private val lastTopAnchor: MutableState<TopSeekReturnAnchor>,
    private val bottomRewindFocus: FocusRequester,
    private val bottomPlayFocus: FocusRequester,
    private val bottomForwardFocus: FocusRequester,
    private val bottomSubtitleFocus: FocusRequester,
    private val bottomAudioFocus: FocusRequester,
    private val bottomVersionFocus: FocusRequester,
    private val bottomDanmakuFocus: FocusRequester,
    private val bottomSettingsFocus: FocusRequester,
    private val episodesAvailable: Boolean,
    private val bottomEpisodesFocus: FocusRequester,
    private val hasRetryButton: Boolean,
    private val bottomRetryFocus: FocusRequester,
    private val lastBottomAnchor: MutableState<BottomSeekReturnAnchor>
) : (FocusProperties) -> Unit {
    /**
     * Recomputes both directions on each call rather than once at construction.
     */
    override fun invoke(focusProperties: FocusProperties) {
        // lastTopAnchor is updated by the Back, Next and Prev focus listeners, so up follows
        // whichever top button last held focus.
        focusProperties.up = topReturnRequester(
            topBackFocus,
            model,
            topNextFocus,
            topPrevFocus,
            lastTopAnchor
        )
        // The episodes and retry requesters are passed together with their availability flags,
        // episodesAvailable and hasRetryButton.
        focusProperties.down = bottomReturnRequester(
            bottomRewindFocus,
            bottomPlayFocus,
            bottomForwardFocus,
            model,
            bottomSubtitleFocus,
            bottomAudioFocus,
            bottomVersionFocus,
            bottomDanmakuFocus,
            bottomSettingsFocus,
            episodesAvailable,
            bottomEpisodesFocus,
            hasRetryButton,
            bottomRetryFocus,
            lastBottomAnchor
        )
    }
}
