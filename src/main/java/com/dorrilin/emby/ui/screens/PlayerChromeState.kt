/*
 * Keeps the player screen's chrome flags in Compose snapshot state, so composables that read them
 * recompose when they change. Each open call reveals the controls, clears the back-hidden flag and
 * turns every other picker and the episode shelf off, so at most one of them is open afterwards.
 * Visibility changes bump controlsEpoch, which gives observers a new value even when
 * controlsVisible was already true. Seek-bar quick-adjust requests carry a rising nonce and stay
 * set until they are consumed with that same nonce.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class PlayerChromeState {
    var showSubtitlePicker by mutableStateOf(false)
    var showVersionPicker by mutableStateOf(false)
    var showAudioPicker by mutableStateOf(false)
    var showPlayerSettings by mutableStateOf(false)
    var showDanmakuPanel by mutableStateOf(false)
    var showEpisodeShelf by mutableStateOf(false)
    var controlsVisible by mutableStateOf(true)
    /**
     * Incremented by touchControls, hideControlsByBack and revealForOverlay; starts at 0.
     */
    var controlsEpoch by mutableStateOf(0)
    var controlsHasFocus by mutableStateOf(false)
    var controlsHiddenByBack by mutableStateOf(false)
    var seekBarQuickAdjustRequest: SeekBarQuickAdjustRequest? by mutableStateOf(null)
    /**
     * Starts at 1 and only grows, so the first request gets nonce 1 and the next gets 2.
     */
    private var nextSeekBarQuickAdjustNonce by mutableStateOf(1)

    /**
     * The episode shelf is not counted here, so an open shelf alone leaves this false.
     */
    val overlayVisible: Boolean
        get() = showSubtitlePicker || showVersionPicker || showAudioPicker || showPlayerSettings
            || showDanmakuPanel

    /**
     * With the default false, a back-hidden flag survives, for example when a seek request touches
     * the controls.
     */
    fun touchControls(clearBackHidden: Boolean = false) {
        if (clearBackHidden) controlsHiddenByBack = false
        controlsVisible = true
        controlsEpoch++
    }

    /**
     * Focus is dropped together with visibility, so controlsHasFocus is never left true while
     * hidden by back.
     */
    fun hideControlsByBack() {
        controlsHiddenByBack = true
        controlsVisible = false
        controlsEpoch++
        controlsHasFocus = false
    }

    fun closePickers() {
        showSubtitlePicker = false
        showVersionPicker = false
        showAudioPicker = false
        showPlayerSettings = false
        showDanmakuPanel = false
    }

    /**
     * Unlike closePickers, this also closes the episode shelf.
     */
    fun closePanels() {
        closePickers()
        showEpisodeShelf = false
    }

    fun revealForOverlay() {
        controlsHiddenByBack = false
        controlsVisible = true
        controlsEpoch++
        showEpisodeShelf = false
    }

    /**
     * Returns before any state change when there are no options, so the controls stay as they
     * were.
     */
    fun openSubtitlePicker(hasSubtitleOptions: Boolean) {
        if (!hasSubtitleOptions) return
        touchControls(clearBackHidden = true)
        showEpisodeShelf = false
        showVersionPicker = false
        showAudioPicker = false
        showPlayerSettings = false
        showDanmakuPanel = false
        showSubtitlePicker = true
    }

    fun openAudioPicker(hasAudioOptions: Boolean) {
        if (!hasAudioOptions) return
        touchControls(clearBackHidden = true)
        showEpisodeShelf = false
        showSubtitlePicker = false
        showVersionPicker = false
        showPlayerSettings = false
        showDanmakuPanel = false
        showAudioPicker = true
    }

    fun openVersionPicker(canSwitchVersion: Boolean) {
        if (!canSwitchVersion) return
        touchControls(clearBackHidden = true)
        showEpisodeShelf = false
        showSubtitlePicker = false
        showAudioPicker = false
        showPlayerSettings = false
        showDanmakuPanel = false
        showVersionPicker = true
    }

    fun openPlayerSettings() {
        touchControls(clearBackHidden = true)
        showEpisodeShelf = false
        showSubtitlePicker = false
        showVersionPicker = false
        showAudioPicker = false
        showDanmakuPanel = false
        showPlayerSettings = true
    }

    fun openDanmakuPanel() {
        touchControls(clearBackHidden = true)
        showEpisodeShelf = false
        showSubtitlePicker = false
        showVersionPicker = false
        showAudioPicker = false
        showPlayerSettings = false
        showDanmakuPanel = true
    }

    fun requestSeekBarQuickAdjust(direction: SeekBarQuickAdjustDirection) {
        // While the controls are visible, the request uses the controls bar and closes all panels.
        // Otherwise the compact overlay is used and visibility is untouched.
        val presentation = if (controlsVisible) {
            touchControls()
            closePickers()
            showEpisodeShelf = false
            SeekBarQuickAdjustPresentation.CONTROLS_BAR
        } else {
            SeekBarQuickAdjustPresentation.COMPACT_OVERLAY
        }
        val nonce = nextSeekBarQuickAdjustNonce
        nextSeekBarQuickAdjustNonce++
        seekBarQuickAdjustRequest = SeekBarQuickAdjustRequest(
            nonce = nonce,
            direction = direction,
            presentation = presentation
        )
    }

    /**
     * Clears only on a matching nonce, so a consumer still holding request 1 cannot erase request
     * 2.
     */
    fun consumeSeekBarQuickAdjustRequest(nonce: Int) {
        if (seekBarQuickAdjustRequest?.nonce == nonce) {
            seekBarQuickAdjustRequest = null
        }
    }
}

/**
 * Plain remember keeps one instance while this call stays in composition, but does not restore it
 * after the activity is recreated.
 */
@Composable
internal fun rememberPlayerChromeState(): PlayerChromeState = remember { PlayerChromeState() }
