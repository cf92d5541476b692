/*
 * RemoteControlHub sends remote commands to any collectors and keeps one snapshot of console
 * state. Commands go out through a shared flow that replays nothing. Each command accepted by
 * tryEmit also records its type name and a timestamp in the state. Navigation and playback
 * updaters merge their own fields into that same state flow, and each one stamps lastUpdated.
 * clearPlaybackState resets only the playback fields, so the route and the last command stay as
 * they were.
 */
package com.dorrilin.emby.data

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RemoteControlHub {
    /**
     * Because this flow drops the oldest command on overflow, tryEmit on it never suspends. With
     * replay 0, a command sent while nothing is collecting is not kept for later subscribers.
     */
    private val _commands = MutableSharedFlow<RemoteCommand>(
        replay = 0,
        extraBufferCapacity = 96,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val commands: SharedFlow<RemoteCommand> = _commands.asSharedFlow()

    private val _state = MutableStateFlow(RemoteConsoleState())
    val state: StateFlow<RemoteConsoleState> = _state.asStateFlow()

    fun tryEmit(
        type: RemoteCommandType,
        source: String,
        arg: String? = null,
        arg2: String? = null,
        arg3: String? = null
    ): Boolean {
        // Each argument is trimmed, and blank ones become null. For example, "  " is sent as null
        // and " 42 " is sent as "42".
        val emitted = _commands.tryEmit(
            RemoteCommand(
                type = type,
                source = source,
                arg = arg?.trim()?.takeIf { it.isNotBlank() },
                arg2 = arg2?.trim()?.takeIf { it.isNotBlank() },
                arg3 = arg3?.trim()?.takeIf { it.isNotBlank() }
            )
        )
        // The state changes only for commands the flow accepted.
        if (emitted) {
            _state.update {
                it.copy(
                    lastCommand = type.name,
                    lastUpdated = System.currentTimeMillis()
                )
            }
        }
        return emitted
    }

    fun updateNavigation(route: String, routeLabel: String) {
        _state.update {
            it.copy(
                route = route,
                routeLabel = routeLabel,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }

    fun updatePlayback(
        playerActive: Boolean,
        mediaTitle: String?,
        isPlaying: Boolean,
        controlsVisible: Boolean,
        overlayVisible: Boolean,
        positionMs: Long,
        durationMs: Long,
        errorMessage: String?
    ) {
        val safePosition = positionMs.coerceAtLeast(0L)
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Progress is a whole percent of the duration, and the position is capped at the duration.
        // For example, 30000 of 120000 ms gives 25, and 90000 of 60000 ms gives 100. A duration of
        // zero or less gives 0, which avoids dividing by zero.
        val progress = if (safeDuration > 0L) {
            ((safePosition.coerceAtMost(safeDuration) * 100L) / safeDuration)
                .toInt()
                .coerceIn(0, 100)
        } else {
            0
        }
        // update reapplies the copy if another thread changed the state meanwhile, so concurrent
        // updaters do not overwrite each other's fields.
        _state.update {
            it.copy(
                playerActive = playerActive,
                mediaTitle = mediaTitle,
                isPlaying = isPlaying,
                controlsVisible = controlsVisible,
                overlayVisible = overlayVisible,
                positionMs = safePosition,
                durationMs = safeDuration,
                progressPercent = progress,
                errorMessage = errorMessage?.trim()?.take(160),
                lastUpdated = System.currentTimeMillis()
            )
        }
    }

    fun clearPlaybackState() {
        _state.update {
            it.copy(
                playerActive = false,
                mediaTitle = null,
                isPlaying = false,
                controlsVisible = false,
                overlayVisible = false,
                positionMs = 0,
                durationMs = 0,
                progressPercent = 0,
                errorMessage = null,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }
}
