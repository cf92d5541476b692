package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import com.dorrilin.emby.AppContainer

// Listens for remote-control commands and routes them to the player's actions.
@Composable
private fun PlayerRemoteCommandEffects(
    container: AppContainer,
    playbackCommandKey: String,
    chromeState: PlayerChromeState,
    onTogglePlayPause: () -> Unit,
    onSeekToAbs: (Long) -> Unit,
    onSeekBy: (Long) -> Unit,
    onShowControlsAndFocusPrimary: () -> Unit,
    onShowSubtitlePicker: () -> Unit,
    onShowAudioPicker: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayPrev: () -> Unit,
    onHideControlsToRoot: () -> Unit
) {
    // The effect is keyed only on container and command key, so the callbacks are read
    // through updated states to always invoke the latest ones.
    val onTogglePlayPauseState = rememberUpdatedState(onTogglePlayPause)
    val onSeekToAbsState = rememberUpdatedState(onSeekToAbs)
    val onSeekByState = rememberUpdatedState(onSeekBy)
    val onShowControlsState = rememberUpdatedState(onShowControlsAndFocusPrimary)
    val onShowSubtitlePickerState = rememberUpdatedState(onShowSubtitlePicker)
    val onShowAudioPickerState = rememberUpdatedState(onShowAudioPicker)
    val onPlayNextState = rememberUpdatedState(onPlayNext)
    val onPlayPrevState = rememberUpdatedState(onPlayPrev)
    val onHideControlsState = rememberUpdatedState(onHideControlsToRoot)
    // A new playbackCommandKey cancels the running collection and starts a fresh one. Leaving
    // composition cancels it too, so commands are handled only while this effect is in
    // composition.
    LaunchedEffect(container, playbackCommandKey) {
        // chromeState is passed directly instead of through an updated state, so the collector
        // keeps the instance that was current when the effect started, until the keys change.
        container.remoteControlHub.commands.collect(
            remoteCommandCollector(
                onTogglePlayPauseState = onTogglePlayPauseState,
                onSeekToAbsState = onSeekToAbsState,
                onSeekByState = onSeekByState,
                onShowControlsState = onShowControlsState,
                chromeState = chromeState,
                onHideControlsState = onHideControlsState,
                onShowSubtitlePickerState = onShowSubtitlePickerState,
                onShowAudioPickerState = onShowAudioPickerState,
                onPlayNextState = onPlayNextState,
                onPlayPrevState = onPlayPrevState,
            )
        )
    }
}
