/*
 * Turns each remote command collected from a flow into a call on the player's callbacks. Each
 * callback is read through a Compose State when the command arrives, so the latest lambda runs
 * rather than one fixed at construction. Hide requests first check the shared chrome state. Other
 * command types, and seek targets the parser returns as null, are dropped silently.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State
import com.dorrilin.emby.data.RemoteCommand
import com.dorrilin.emby.data.RemoteCommandType
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerRemoteCommandCollector(
    private val onTogglePlayPauseState: State<() -> Unit>,
    private val onSeekToAbsState: State<(Long) -> Unit>,
    private val onSeekByState: State<(Long) -> Unit>,
    private val onShowControlsState: State<() -> Unit>,
    private val chromeState: PlayerChromeState,
    private val onHideControlsState: State<() -> Unit>,
    private val onShowSubtitlePickerState: State<() -> Unit>,
    private val onShowAudioPickerState: State<() -> Unit>,
    private val onPlayNextState: State<(() -> Unit)?>,
    private val onPlayPrevState: State<(() -> Unit)?>,
) : FlowCollector<RemoteCommand> {
    override suspend fun emit(command: RemoteCommand) {
        when (command.type) {
            RemoteCommandType.PLAY_PAUSE -> onTogglePlayPauseState.value.invoke()

            RemoteCommandType.SEEK_TO_MS -> {
                // A null from the parser returns from emit early, so the command is ignored and no
                // seek happens.
                val absMs = parseRemoteSeekTargetMs(command.arg) ?: return@emit
                onSeekToAbsState.value.invoke(absMs)
            }

            // Relative seeks move by a fixed 10 000 ms, negative for backward.
            RemoteCommandType.SEEK_BACK_10 -> onSeekByState.value.invoke(-10_000L)

            RemoteCommandType.SEEK_FORWARD_10 -> onSeekByState.value.invoke(10_000L)

            RemoteCommandType.SHOW_CONTROLS -> onShowControlsState.value.invoke()

            RemoteCommandType.HIDE_CONTROLS -> {
                // Only hide when no overlay or episode shelf is open and the controls are showing.
                if (!chromeState.overlayVisible && !chromeState.showEpisodeShelf &&
                    chromeState.controlsVisible
                ) {
                    onHideControlsState.value.invoke()
                }
            }

            RemoteCommandType.OPEN_SUBTITLE -> onShowSubtitlePickerState.value.invoke()

            RemoteCommandType.OPEN_AUDIO -> onShowAudioPickerState.value.invoke()

            // The next and previous callbacks may be null; the safe call then makes the command do
            // nothing.
            RemoteCommandType.NEXT_ITEM -> onPlayNextState.value?.invoke()

            RemoteCommandType.PREV_ITEM -> onPlayPrevState.value?.invoke()

            else -> Unit
        }
    }
}
