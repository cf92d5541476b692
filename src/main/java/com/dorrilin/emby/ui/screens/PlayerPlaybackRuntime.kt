/*
 * Turns remote and keyboard keys on the player root into intents and carries them out through
 * callbacks, reports playback start, periodic progress and stop to the server, and restores a
 * pending seek position once the ExoPlayer or VLC engine can take it. resolvePlayerRootIntent is
 * pure; the root modifier calls it on each KeyDown, passing the focus flag it tracks itself. The
 * telemetry effect reads the latest transport snapshot and stream indexes through updated-state
 * holders, so recompositions never restart it. Each restore effect is keyed on its own engine's
 * player and URL, and only the effect whose engine matches the current one proceeds.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.Player
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.VlcPlayerController
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Checks run in a fixed order: overlay, then Back or Escape with controls shown and no shelf, then
 * controls shown with the root focused, then controls hidden, and otherwise BUMP_CONTROLS_TIMEOUT.
 * Example: controls are shown, focus sits on a child control and DirectionLeft arrives;
 * rootIsFocused is false, so the result is BUMP_CONTROLS_TIMEOUT, not a seek.
 */
internal fun resolvePlayerRootIntent(
    key: Key,
    overlayVisible: Boolean,
    controlsVisible: Boolean,
    rootIsFocused: Boolean,
    showEpisodeShelf: Boolean,
    episodesAvailable: Boolean,
): PlayerRootIntent {
    // A visible overlay receives every key unhandled, before any other rule.
    if (overlayVisible) {
        return PlayerRootIntent.PASS_THROUGH
    }
    when {
        (key == Key.Back || key == Key.Escape) && !showEpisodeShelf && controlsVisible -> return PlayerRootIntent.HIDE_CONTROLS_TO_ROOT
        // With the root focused, Back or Escape can only reach this branch while the episode shelf
        // is shown, and its else arm then returns PASS_THROUGH.
        controlsVisible && rootIsFocused -> return when {
            key == Key.DirectionUp || key == Key.DirectionDown -> {
                // DirectionDown opens the shelf only when episodes exist and the shelf is not
                // already open; otherwise both vertical keys move focus to the primary control.
                if (key == Key.DirectionDown && episodesAvailable && !showEpisodeShelf) {
                    PlayerRootIntent.OPEN_EPISODE_SHELF
                } else {
                    PlayerRootIntent.FOCUS_PRIMARY_CONTROL
                }
            }
            key == Key.DirectionLeft || key == Key.DirectionRight -> PlayerRootIntent.QUICK_ADJUST_SEEK_BAR
            else -> PlayerRootIntent.PASS_THROUGH
        }
        // While controls are hidden, every key except Back or Escape brings them back, even one
        // that has no other effect.
        !controlsVisible -> return when {
            key == Key.DirectionDown -> {
                if (episodesAvailable && !showEpisodeShelf) {
                    PlayerRootIntent.REVEAL_AND_OPEN_EPISODE_SHELF
                } else {
                    PlayerRootIntent.REVEAL_AND_FOCUS_PRIMARY_CONTROL
                }
            }
            key == Key.DirectionLeft || key == Key.DirectionRight -> PlayerRootIntent.QUICK_ADJUST_SEEK_BAR
            key == Key.DirectionUp -> PlayerRootIntent.REVEAL_AND_FOCUS_PRIMARY_CONTROL
            key == Key.Enter ||
                key == Key.NumPadEnter ||
                key == Key.DirectionCenter ||
                key == Key.MediaPlayPause -> PlayerRootIntent.REVEAL_AND_TOGGLE_PLAYBACK
            // MediaPlay and MediaPause only reveal the controls and never toggle, so a play key
            // cannot pause and a pause key cannot start playback.
            key == Key.MediaPlay || key == Key.MediaPause -> PlayerRootIntent.REVEAL_AND_FOCUS_PRIMARY_CONTROL
            // Back or Escape with hidden controls is not consumed, so a handler further out
            // receives it.
            key == Key.Back || key == Key.Escape -> PlayerRootIntent.PASS_THROUGH
            else -> PlayerRootIntent.REVEAL_CONTROLS_ONLY
        }
        else -> return PlayerRootIntent.BUMP_CONTROLS_TIMEOUT
    }
}

@Composable
internal fun rememberPlayerRootInteractionModifier(
    overlayVisible: Boolean,
    controlsVisible: Boolean,
    showEpisodeShelf: Boolean,
    episodesAvailable: Boolean,
    rootFocus: FocusRequester,
    firstControlFocus: FocusRequester,
    onTouchControls: (Boolean) -> Unit,
    onHideControlsByBack: () -> Unit,
    onOpenEpisodeShelf: () -> Unit,
    onRevealControlsAndTogglePlayback: () -> Unit,
    onQuickAdjustSeekBar: (SeekBarQuickAdjustDirection) -> Unit,
): Modifier {
    // Written by onFocusChanged and read when each key arrives, so the intent reflects whether the
    // root itself, not a child, holds focus.
    var rootIsFocused by remember { mutableStateOf(false) }
    // The key and tap lambdas outlive recompositions, so they call callbacks through these holders
    // to reach the latest ones.
    val onTouchControlsState = rememberUpdatedState(onTouchControls)
    val onHideControlsState = rememberUpdatedState(onHideControlsByBack)
    val onOpenEpisodeShelfState = rememberUpdatedState(onOpenEpisodeShelf)
    val onRevealControlsAndTogglePlaybackState = rememberUpdatedState(onRevealControlsAndTogglePlayback)
    return Modifier
        .focusRequester(rootFocus)
        .focusable()
        .onFocusChanged { rootIsFocused = it.isFocused }
        .pointerInput(overlayVisible) {
            detectTapGestures(onTap = { if (!overlayVisible) onTouchControlsState.value(false) })
        }
        .onPreviewKeyEvent { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only KeyDown events are resolved; every other event type returns false and is not
            // consumed.
            when (
                resolvePlayerRootIntent(
                    key = keyEvent.key,
                    overlayVisible = overlayVisible,
                    controlsVisible = controlsVisible,
                    rootIsFocused = rootIsFocused,
                    showEpisodeShelf = showEpisodeShelf,
                    episodesAvailable = episodesAvailable,
                )
            ) {
                // Returning false lets the event go on to the focused child or outer handlers.
                PlayerRootIntent.PASS_THROUGH -> false
                PlayerRootIntent.HIDE_CONTROLS_TO_ROOT -> {
                    onHideControlsState.value()
                    true
                }
                PlayerRootIntent.OPEN_EPISODE_SHELF -> {
                    // onTouchControls gets false here, where controls are already shown, and true
                    // on the REVEAL intents, which run while they are hidden.
                    onTouchControlsState.value(false)
                    onOpenEpisodeShelfState.value()
                    true
                }
                PlayerRootIntent.QUICK_ADJUST_SEEK_BAR -> {
                    onQuickAdjustSeekBar(
                        if (keyEvent.key == Key.DirectionLeft) SeekBarQuickAdjustDirection.BACKWARD else SeekBarQuickAdjustDirection.FORWARD,
                    )
                    true
                }
                PlayerRootIntent.FOCUS_PRIMARY_CONTROL -> {
                    onTouchControlsState.value(false)
                    // runCatching guards requestFocus, which can throw when the requester is not
                    // attached to a node.
                    runCatching { firstControlFocus.requestFocus() }
                    true
                }
                PlayerRootIntent.REVEAL_AND_OPEN_EPISODE_SHELF -> {
                    onTouchControlsState.value(true)
                    onOpenEpisodeShelfState.value()
                    true
                }
                PlayerRootIntent.REVEAL_AND_TOGGLE_PLAYBACK -> {
                    onRevealControlsAndTogglePlaybackState.value()
                    true
                }
                PlayerRootIntent.REVEAL_AND_FOCUS_PRIMARY_CONTROL -> {
                    onTouchControlsState.value(true)
                    runCatching { firstControlFocus.requestFocus() }
                    true
                }
                PlayerRootIntent.REVEAL_CONTROLS_ONLY -> {
                    onTouchControlsState.value(true)
                    true
                }
                // The controls callback runs but the event is not consumed, so the key still
                // reaches the focused control.
                PlayerRootIntent.BUMP_CONTROLS_TIMEOUT -> {
                    onTouchControlsState.value(false)
                    false
                }
            }
        }
}

/**
 * One coroutine per api and reportContext pair sends a start report, then progress reports in a
 * loop until cancelled, then a stop report.
 */
@Composable
internal fun PlayerPlaybackTelemetry(
    api: EmbyApi,
    reportContext: PlaybackReportContext,
    currentTransportSnapshot: () -> PlayerTransportSnapshot,
    audioStreamIndex: Int?,
    subtitleStreamIndex: Int?,
    errorMessage: String?,
) {
    val currentSnapshotState = rememberUpdatedState(currentTransportSnapshot)
    val audioIndexState = rememberUpdatedState(audioStreamIndex)
    val subtitleIndexState = rememberUpdatedState(subtitleStreamIndex)
    val errorState = rememberUpdatedState(errorMessage)
    // A new api or reportContext cancels the running loop, whose finally sends the stop report
    // before the new run begins.
    LaunchedEffect(api, reportContext) {
        try {
            // The start report goes out 1,200 ms after launch using the snapshot at that moment;
            // if the effect is cancelled sooner, start is skipped but stop is still sent.
            delay(1_200)
            runCatching {
                reportPlaybackStart(
                    api = api,
                    snapshot = currentSnapshotState.value(),
                    context = reportContext,
                    audioStreamIndex = audioIndexState.value,
                    subtitleStreamIndex = subtitleIndexState.value,
                )
            }.onFailure {
                // A failed report is only logged, and the loop carries on.
                AppLog.w("Player", "开始打点失败: ${it.message}")
            }

            while (isActive) {
                // Progress reports come every 10,000 ms after the start report, so the first
                // arrives about 11.2 s after launch.
                delay(10_000)
                runCatching {
                    reportPlaybackProgress(
                        api = api,
                        snapshot = currentSnapshotState.value(),
                        context = reportContext,
                        event = ProgressEvent.TimeUpdate,
                        audioStreamIndex = audioIndexState.value,
                        subtitleStreamIndex = subtitleIndexState.value,
                    )
                }.onFailure {
                    AppLog.w("Player", "进度回传失败: ${it.message}")
                }
            }
        } finally {
            // Report the stop even when the effect is cancelled.
            val failed = !errorState.value.isNullOrBlank()
            // NonCancellable lets the suspending stop report run even though the effect is being
            // cancelled; the report is marked failed when the latest error message is not blank.
            withContext(NonCancellable) {
                runCatching {
                    reportPlaybackStop(api, currentSnapshotState.value(), reportContext, failed)
                }.onFailure {
                    AppLog.w("Player", "停止打点失败: ${it.message}")
                }
            }
        }
    }
}

/**
 * Two effects, one per engine, each wait until the pending seek target has been reached and then
 * report through callbacks.
 */
@Composable
internal fun PlayerProgressRestoreEffects(
    engine: PlayerEngine,
    mediaSourceId: String,
    exoPlayer: Player?,
    vlcPlayer: VlcPlayerController?,
    pendingSeekMs: Long,
    pendingSeekOriginMs: Long,
    exoUrl: String,
    vlcUrl: String,
    selectedSubtitleStreamIndex: Int?,
    selectedAudioStreamIndex: Int?,
    onExoRestored: (Long, Long, Long) -> Unit,
    onExoRestoreTimeout: (Long, Long) -> Unit,
    onVlcRestored: (Long, Long, Long) -> Unit,
    onVlcRestoreWaiting: (Long, Long) -> Unit,
    onConsumePendingSeek: () -> Unit,
) {
    val onExoRestoredState = rememberUpdatedState(onExoRestored)
    val onExoRestoreTimeoutState = rememberUpdatedState(onExoRestoreTimeout)
    val onVlcRestoredState = rememberUpdatedState(onVlcRestored)
    val onVlcRestoreWaitingState = rememberUpdatedState(onVlcRestoreWaiting)
    val onConsumePendingSeekState = rememberUpdatedState(onConsumePendingSeek)

    LaunchedEffect(
        engine,
        mediaSourceId,
        exoPlayer,
        pendingSeekMs,
        pendingSeekOriginMs,
        exoUrl,
        selectedSubtitleStreamIndex,
        selectedAudioStreamIndex,
    ) {
        if (engine != PlayerEngine.EXO) return@LaunchedEffect
        val player = exoPlayer ?: return@LaunchedEffect
        // An origin of Long.MIN_VALUE means no seek is pending, so nothing is restored.
        if (pendingSeekOriginMs == Long.MIN_VALUE) return@LaunchedEffect
        // Negative targets clamp to 0 and are skipped with zero, e.g. -500 becomes 0 and the
        // effect returns.
        val target = pendingSeekMs.coerceAtLeast(0L)
        if (target <= 0L) return@LaunchedEffect
        val origin = pendingSeekOriginMs.coerceAtLeast(0L)
        // A null result is handled as a timeout, with the clamped target and origin passed to the
        // timeout callback.
        val restoredTarget = awaitExoProgressRestore(player, target)
        if (restoredTarget != null) {
            onExoRestoredState.value(
                restoredTarget,
                runCatching { player.currentPosition }.getOrNull()?.coerceAtLeast(0L) ?: 0L,
                origin,
            )
        } else {
            onExoRestoreTimeoutState.value(target, origin)
        }
        // For ExoPlayer the pending seek is consumed after both success and timeout, so it is not
        // retried.
        onConsumePendingSeekState.value()
    }

    LaunchedEffect(
        engine,
        mediaSourceId,
        vlcPlayer,
        pendingSeekMs,
        pendingSeekOriginMs,
        vlcUrl,
        selectedSubtitleStreamIndex,
        selectedAudioStreamIndex,
    ) {
        if (engine != PlayerEngine.VLC) return@LaunchedEffect
        val controller = vlcPlayer ?: return@LaunchedEffect
        if (pendingSeekOriginMs == Long.MIN_VALUE) return@LaunchedEffect
        val target = pendingSeekMs.coerceAtLeast(0L)
        if (target <= 0L) return@LaunchedEffect
        val origin = pendingSeekOriginMs.coerceAtLeast(0L)
        // While it waits, the helper reports each target and position it observes through the
        // waiting callback.
        val restoredTarget = awaitVlcProgressRestoreUntilApplied(controller, target, origin) { targetMs, positionMs ->
            onVlcRestoreWaitingState.value(targetMs, positionMs)
        }
        // For VLC the pending seek is consumed only on success; when the helper returns null it
        // stays pending and runs again once any key changes.
        if (restoredTarget != null) {
            onVlcRestoredState.value(
                restoredTarget,
                controller.currentPositionMs().coerceAtLeast(0L),
                origin,
            )
            onConsumePendingSeekState.value()
        }
    }
}
