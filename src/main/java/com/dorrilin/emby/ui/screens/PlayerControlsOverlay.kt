/*
 * Draws the TV player's control overlay: status messages, a title line, a top row of back and
 * episode-navigation buttons, a focusable seek bar, a bottom row of transport and picker buttons,
 * and an optional episode shelf. Every playback action leaves through a callback, and the overlay
 * itself holds only focus anchors and seek-preview state. Focus moves vertically from the top row
 * to the seek bar, then to the bottom row, then to the shelf. Two anchors record the last focused
 * button in each row, so Up or Down from the seek bar returns to that button. Left and Right on
 * the seek bar either seek at once or move a preview, depending on adjust mode. The top-level
 * functions at the end repeat the local seek and anchor logic, with the state passed in as
 * parameters.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.emby.EmbyImages
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvMotion

/**
 * Composable for the whole overlay, driven by a model plus callbacks. maxHeight caps how tall the
 * control column may grow. lowEndUiDevice switches off the animated shelf scroll and the image
 * crossfade. firstControlFocus is attached to the play/pause button and is the fallback anchor
 * whenever a remembered bottom button is absent. quickSeekRequest, when non-null, pulls focus onto
 * the seek bar in adjust mode, and its nonce is handed back through onConsumeQuickSeekRequest.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlayerControlsOverlay(
    model: PlayerControlsOverlayModel,
    maxHeight: Dp,
    lowEndUiDevice: Boolean,
    imageLoader: ImageLoader,
    firstControlFocus: FocusRequester,
    onControlsFocusChanged: (Boolean) -> Unit,
    onUserInteraction: () -> Unit,
    onExit: () -> Unit,
    onPlayOther: (String) -> Unit,
    onTogglePlayPause: (Boolean) -> Unit,
    onSeekBy: (Long) -> Unit,
    onSeekToAbs: (Long) -> Unit,
    onShowSubtitlePicker: () -> Unit,
    onShowAudioPicker: () -> Unit,
    onShowVersionPicker: () -> Unit,
    onShowDanmakuPanel: () -> Unit,
    onShowPlayerSettings: () -> Unit,
    onRetry: () -> Unit,
    onShowEpisodeShelfChange: (Boolean) -> Unit,
    quickSeekRequest: SeekBarQuickAdjustRequest?,
    onConsumeQuickSeekRequest: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every size below derives from the TV metrics, so the layout scales with the screen but stays
    // inside fixed dp bounds.
    val m = LocalTvMetrics.current
    val context = LocalContext.current
    val safePadH = m.safePadH
    val safePadV = m.safePadV
    // Row and column spacing is 72% of the metrics gap, clamped to 8..14dp. For example, a 16dp
    // gap gives 11.52dp, and a 24dp gap gives 17.28dp, which is clamped to 14dp.
    val bottomGap = (m.itemGap * 0.72f).coerceIn(8.dp, 14.dp)
    val bottomPadding = (7.dp * m.scale).coerceIn(5.dp, 9.dp)
    val controlPadding = (8.dp * m.scale).coerceIn(6.dp, 8.dp)
    // Icons shrink with scale but never go below 15dp or above 17dp. At scale 0.8, 17 × 0.8 =
    // 13.6dp, which becomes 15dp.
    val controlIconSize = (17.dp * m.scale).coerceIn(15.dp, 17.dp)
    // The progress box height is clamped to 20..26dp. The three bars inside it are drawn at a
    // quarter of this height, so 26dp gives 6.5dp bars.
    val progressHeight = (26.dp * m.scale).coerceIn(20.dp, 26.dp)
    val controlButtonColor = Color(0xB31B1E23)
    val controlButtonFocused = Color(0xCC22262C)
    // The overlay and the episode shelf share these specs: a 240 ms fade and a 260 ms slide, both
    // using the same easing.
    val overlaySpec = tween<Float>(durationMillis = 240, easing = TvMotion.StandardEasing)
    val offsetSpec = tween<IntOffset>(durationMillis = 260, easing = TvMotion.StandardEasing)
    // The scroll state is remembered outside AnimatedVisibility, so the scroll position outlives
    // the content, which leaves composition when the overlay hides.
    val bottomControlsScrollState = rememberScrollState()
    AnimatedVisibility(
        visible = model.visible,
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = safePadH,
                top = safePadV,
                end = safePadH,
                bottom = safePadV,
            ),
        enter = fadeIn(overlaySpec) + slideInVertically(offsetSpec) { it / 4 },
        exit = if (model.controlsHiddenByBack) {
            // When the controls were dismissed with Back, they vanish at once with no fade or
            // slide. Any other hide animates out.
            ExitTransition.None
        } else {
            // The slide offset is a quarter of the content height, the same offset the enter
            // transition uses.
            fadeOut(overlaySpec) + slideOutVertically(offsetSpec) { it / 4 }
        },
    ) {
        // The column is capped at 58% of maxHeight and scrolls beyond that; for example, 540dp
        // allows at most 313.2dp. focusGroup makes the rows one focus unit. onFocusChanged reports
        // true while any child inside the column holds focus.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.58f)
                .verticalScroll(bottomControlsScrollState)
                .focusGroup()
                .onFocusChanged { onControlsFocusChanged(it.hasFocus) },
            verticalArrangement = Arrangement.spacedBy(bottomPadding),
        ) {
            // Messages that are null or blank are skipped. The order is warning, then
            // bitmap-subtitle warning, then error, with the error shown in the error color.
            model.warningText?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            model.bitmapSubtitleWarningText?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            model.errorText?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The episode button, the Down-opens-shelf handler and the shelf itself all depend on
            // the season having at least one episode.
            val hasEpisodePanel = model.seasonEpisodes.isNotEmpty()
            // Each button gets one requester. Because these are remembered, the seek bar's Up and
            // Down targets keep pointing at the same objects across recompositions.
            val seekFocusRequester = remember { FocusRequester() }
            val backFocusRequester = remember { FocusRequester() }
            val previousFocusRequester = remember { FocusRequester() }
            val nextFocusRequester = remember { FocusRequester() }
            val rewindFocusRequester = remember { FocusRequester() }
            val forwardFocusRequester = remember { FocusRequester() }
            val subtitleFocusRequester = remember { FocusRequester() }
            val audioFocusRequester = remember { FocusRequester() }
            val versionFocusRequester = remember { FocusRequester() }
            val danmakuFocusRequester = remember { FocusRequester() }
            val playerSettingsFocusRequester = remember { FocusRequester() }
            val episodesFocusRequester = remember { FocusRequester() }
            val retryFocusRequester = remember { FocusRequester() }
            // The anchors default to Back and Play. They are not keyed on the playback session, so
            // the remembered buttons carry over when a new episode starts playing.
            val topSeekReturnAnchor = remember { mutableStateOf(TopSeekReturnAnchor.BACK) }
            val bottomSeekReturnAnchor = remember { mutableStateOf(BottomSeekReturnAnchor.PLAY) }
            val seekBarFocused = remember { mutableStateOf(false) }
            // Adjust mode and the preview are keyed on playbackSessionKey. A new session therefore
            // starts outside adjust mode with no pending preview.
            val seekAdjustMode = remember(model.playbackSessionKey) {
                mutableStateOf(false)
            }
            val pendingSeekPreviewMs = remember(model.playbackSessionKey) {
                mutableStateOf<Long?>(null)
            }
            // Every bottom button sends Up to the seek bar, and every top button sends Down to it.
            // The seek bar then uses the anchors to go back to whichever button was left.
            val upToSeekBar = Modifier.focusProperties { up = seekFocusRequester }
            val downToSeekBar = Modifier.focusProperties { down = seekFocusRequester }
            // Bring the episode shelf into view once it opens.
            LaunchedEffect(model.showEpisodeShelf, hasEpisodePanel, lowEndUiDevice) {
                // The effect does nothing unless the shelf is open and there are episodes. It then
                // scrolls the column to its end so the shelf becomes visible.
                if (!model.showEpisodeShelf || !hasEpisodePanel) {
                    return@LaunchedEffect
                }
                if (lowEndUiDevice) {
                    // Low-end devices jump straight to the end instead of animating the scroll.
                    bottomControlsScrollState.scrollTo(bottomControlsScrollState.maxValue)
                } else {
                    bottomControlsScrollState.animateScrollTo(bottomControlsScrollState.maxValue)
                }
            }
            // These values are read once per composition. The local functions below capture them,
            // so a key press acts on the position and duration of the latest composition.
            val transportSnapshot = model.transportSnapshot
            val isPlaying = transportSnapshot.isPlayingNow()
            val playPauseIcon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow
            val playPauseLabel = if (isPlaying) "暂停" else "播放"
            val positionMs = transportSnapshot.visiblePositionMs()
            val durationMs = transportSnapshot.durationMs()
            val bufferedMs = transportSnapshot.bufferedMs()
            // The same step size serves both direct seeks and preview steps on the seek bar. The
            // fixed ±10 s buttons do not use it.
            val stepMs = seekStepMsForDuration(durationMs)
            // In adjust mode, this value is what the bar fill and the clock show, not the actual
            // playback position.
            val displayedPositionMs = shownSeekPositionMs(seekAdjustMode.value, pendingSeekPreviewMs.value, positionMs, durationMs)
            val networkSpeedLabel = buildNetworkSpeedText(model.networkSpeedBytesPerSecond, model.supportsNetworkSpeed, "网速")
            // The speed label turns bright white while loading telemetry is active. Otherwise it
            // is dimmed to 54% of the surface text color.
            val networkSpeedColor = if (model.loadingTelemetry.isActive) {
                Color.White.copy(alpha = 0.94f)
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.54f)
            }

            // Does nothing when there are no episodes. Otherwise it counts as user interaction
            // before asking the caller to show the shelf.
            fun openEpisodeShelf() {
                if (!hasEpisodePanel) {
                    return
                }
                onUserInteraction()
                onShowEpisodeShelfChange(true)
            }

            fun enterSeekAdjustMode() {
                // With an unknown or zero duration, adjust mode cannot start, because the preview
                // would have no upper bound.
                if (durationMs <= 0L) {
                    return
                }
                onUserInteraction()
                seekAdjustMode.value = true
                // The preview starts at the current position, clamped to the media. With a 120,000
                // ms duration, a position of -500 becomes 0 and a position of 130,000 becomes
                // 120,000.
                pendingSeekPreviewMs.value = positionMs.coerceIn(0L, durationMs)
            }

            fun commitSeekAdjustMode() {
                // The pending preview is clamped again, because the duration may have changed
                // since it was set. A preview of 120,000 against a duration of 100,000 seeks to
                // 100,000. If no preview is pending, no seek is issued.
                val targetMs = pendingSeekPreviewMs.value?.coerceIn(0L, durationMs.coerceAtLeast(0L))
                // The mode and preview are cleared before the seek callback runs, so the bar
                // already shows the real position when the seek lands.
                seekAdjustMode.value = false
                pendingSeekPreviewMs.value = null
                if (targetMs != null) {
                    onSeekToAbs(targetMs)
                }
            }

            // Drops the preview without seeking. Playback stays where it was.
            fun cancelSeekAdjustMode() {
                seekAdjustMode.value = false
                pendingSeekPreviewMs.value = null
            }

            fun stepSeekPreview(deltaMs: Long) {
                val safeDurationMs = durationMs.coerceAtLeast(0L)
                // Stepping continues from the pending preview, or from the live position if none
                // is set yet.
                val baseMs = (pendingSeekPreviewMs.value ?: positionMs).coerceAtLeast(0L)
                // Example: with a preview of 95,000, a step of 10,000 and a duration of 100,000,
                // the result is 100,000. When the duration is unknown, only the lower bound of 0
                // applies.
                pendingSeekPreviewMs.value = if (safeDurationMs > 0L) {
                    (baseMs + deltaMs).coerceIn(0L, safeDurationMs)
                } else {
                    (baseMs + deltaMs).coerceAtLeast(0L)
                }
                onUserInteraction()
            }

            // The toggle callback receives the current playing state, not the target one.
            fun handleMediaPlaybackKey(key: Key): Boolean = when (key) {
                // Media keys are always consumed, even when no toggle is needed. Play while
                // already playing just counts as interaction.
                Key.MediaPlayPause -> {
                    onUserInteraction()
                    onTogglePlayPause(isPlaying)
                    true
                }
                Key.MediaPlay -> {
                    onUserInteraction()
                    if (!isPlaying) {
                        onTogglePlayPause(false)
                    }
                    true
                }
                Key.MediaPause -> {
                    onUserInteraction()
                    if (isPlaying) {
                        onTogglePlayPause(true)
                    }
                    true
                }
                else -> false
            }

            // Top-row button that focus returns to when leaving the seek bar upwards.
            fun topReturnRequester(): FocusRequester = when (topSeekReturnAnchor.value) {
                // If the remembered episode button is no longer shown, focus goes to the opposite
                // episode button instead.
                TopSeekReturnAnchor.BACK -> backFocusRequester
                TopSeekReturnAnchor.PREV -> if (model.prevEpisodeId.isNullOrBlank()) nextFocusRequester else previousFocusRequester
                TopSeekReturnAnchor.NEXT -> if (model.nextEpisodeId.isNullOrBlank()) previousFocusRequester else nextFocusRequester
            }

            // The retry button appears, and can be an anchor, only while a non-blank error is
            // shown.
            val hasError = model.errorText.isNullOrBlank().not()

            // Bottom-row button that focus returns to; falls back to play when the button is hidden.
            fun bottomReturnRequester(): FocusRequester = when (bottomSeekReturnAnchor.value) {
                // Buttons that are always shown map straight to their requester. Conditional ones
                // fall back to play/pause so focus never targets a requester that is not attached.
                BottomSeekReturnAnchor.REWIND -> rewindFocusRequester
                BottomSeekReturnAnchor.PLAY -> firstControlFocus
                BottomSeekReturnAnchor.FORWARD -> forwardFocusRequester
                BottomSeekReturnAnchor.SUBTITLE -> if (model.hasSubtitleButton) subtitleFocusRequester else firstControlFocus
                BottomSeekReturnAnchor.AUDIO -> if (model.hasAudioButton) audioFocusRequester else firstControlFocus
                BottomSeekReturnAnchor.VERSION -> if (model.hasVersionButton) versionFocusRequester else firstControlFocus
                BottomSeekReturnAnchor.DANMAKU -> if (model.hasDanmakuButton) danmakuFocusRequester else firstControlFocus
                BottomSeekReturnAnchor.SETTINGS -> playerSettingsFocusRequester
                BottomSeekReturnAnchor.EPISODES -> if (hasEpisodePanel) episodesFocusRequester else firstControlFocus
                BottomSeekReturnAnchor.RETRY -> if (hasError) retryFocusRequester else firstControlFocus
            }

            fun formatClock(ms: Long): String {
                // Negative input counts as 0. Example: 3,725,000 ms gives 3,725 s, which prints as
                // 1:02:05. 65,000 ms prints as 01:05, and -1 prints as 00:00.
                val totalSeconds = ms.coerceAtLeast(0L) / 1000L
                val hours = totalSeconds / 3600L
                val minutes = (totalSeconds % 3600L) / 60L
                val seconds = totalSeconds % 60L
                return if (hours > 0L) {
                    "%d:%02d:%02d".format(hours, minutes, seconds)
                } else {
                    "%02d:%02d".format(minutes, seconds)
                }
            }

            // Runs when visibility, the session or the request nonce changes. It does nothing
            // without a request, while the overlay is hidden, or while the duration is unknown.
            LaunchedEffect(model.visible, model.playbackSessionKey, quickSeekRequest?.nonce) {
                val request = quickSeekRequest ?: return@LaunchedEffect
                if (!model.visible || durationMs <= 0L) {
                    return@LaunchedEffect
                }
                // Closing the shelf first keeps it from taking focus or space while the seek bar
                // is being adjusted.
                onShowEpisodeShelfChange(false)
                // A request that arrives while already in adjust mode keeps the existing preview
                // instead of resetting it to the live position.
                if (!seekAdjustMode.value) {
                    enterSeekAdjustMode()
                }
                seekFocusRequester.requestFocus()
                // The nonce is handed back only after focus has been requested, so the caller can
                // clear that exact request.
                onConsumeQuickSeekRequest(request.nonce)
            }
            // The playing state is passed in along with the titles, so the line can differ between
            // playing and paused.
            val titleText = buildPlayerTitleLine(
                isPlaying,
                model.titleText,
                model.episodeCodeText,
                model.episodeTitleText,
            )
            Text(
                text = titleText,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Top row. The playback key handler here is given the same callbacks and playing state
            // that handleMediaPlaybackKey takes.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent(PlaybackKeyHandler(onUserInteraction, onTogglePlayPause, isPlaying)),
                horizontalArrangement = Arrangement.spacedBy(bottomGap),
                verticalArrangement = Arrangement.spacedBy(bottomGap),
            ) {
                // Focusing Back records it as the top anchor, so Up from the seek bar returns to
                // it.
                PlayerControlPill(
                    label = "返回",
                    onClick = onExit,
                    modifier = Modifier
                        .focusRequester(backFocusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.hasFocus) {
                                topSeekReturnAnchor.value = TopSeekReturnAnchor.BACK
                            }
                        }
                        .then(downToSeekBar),
                    contentPadding = controlPadding,
                    containerColor = controlButtonColor,
                    focusedContainerColor = controlButtonFocused,
                    iconSize = controlIconSize,
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                )
                // The ID is copied into a local so the null check smart-casts it, and the click
                // lambda captures the non-null string.
                val prevEpisodeId = model.prevEpisodeId
                if (!prevEpisodeId.isNullOrBlank()) {
                    PlayerControlPill(
                        label = "上一集",
                        onClick = { onPlayOther(prevEpisodeId) },
                        modifier = Modifier
                            .focusRequester(previousFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    topSeekReturnAnchor.value = TopSeekReturnAnchor.PREV
                                }
                            }
                            .then(downToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = Icons.Filled.SkipPrevious,
                    )
                }
                val nextEpisodeId = model.nextEpisodeId
                if (!nextEpisodeId.isNullOrBlank()) {
                    PlayerControlPill(
                        label = "下一集",
                        onClick = { onPlayOther(nextEpisodeId) },
                        modifier = Modifier
                            .focusRequester(nextFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    topSeekReturnAnchor.value = TopSeekReturnAnchor.NEXT
                                }
                            }
                            .then(downToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = Icons.Filled.SkipNext,
                    )
                }
            }

            // The seek bar is a transparent, borderless card. Its click action receives the
            // adjust-mode and preview states, plus the duration, position and callbacks needed to
            // start or commit a preview.
            FocusCard(
                onClick = ToggleSeekAdjustAction(
                    seekAdjustMode,
                    durationMs,
                    onSeekToAbs,
                    pendingSeekPreviewMs,
                    onUserInteraction,
                    positionMs,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(seekFocusRequester)
                    // Up and down are read when focus moves, so they follow the current anchors,
                    // not the ones present at composition.
                    .focusProperties(
                        ControlFocusProperties(
                            backFocusRequester, model, nextFocusRequester, previousFocusRequester, topSeekReturnAnchor,
                            rewindFocusRequester, firstControlFocus, forwardFocusRequester, subtitleFocusRequester,
                            audioFocusRequester, versionFocusRequester, danmakuFocusRequester, playerSettingsFocusRequester,
                            hasEpisodePanel, episodesFocusRequester, hasError, retryFocusRequester, bottomSeekReturnAnchor,
                        )
                    )
                    .onFocusChanged { focusState ->
                        seekBarFocused.value = focusState.isFocused
                        // Leaving the seek bar in any direction throws away an uncommitted
                        // preview. Moving Up or Down mid-adjust therefore never seeks.
                        if (!focusState.isFocused) {
                            cancelSeekAdjustMode()
                        }
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only key-down events are handled. Key-up events always pass through
                            // unhandled.
                            false
                        } else if (handleMediaPlaybackKey(event.key)) {
                            true
                        } else {
                            when (event.key) {
                                // Outside adjust mode, Left seeks at once by one step. In adjust
                                // mode, it only moves the preview.
                                Key.DirectionLeft -> {
                                    if (seekAdjustMode.value) {
                                        stepSeekPreview(-stepMs)
                                    } else {
                                        onUserInteraction()
                                        onSeekBy(-stepMs)
                                    }
                                    true
                                }
                                Key.DirectionRight -> {
                                    if (seekAdjustMode.value) {
                                        stepSeekPreview(stepMs)
                                    } else {
                                        onUserInteraction()
                                        onSeekBy(stepMs)
                                    }
                                    true
                                }
                                // Back cancels adjust mode and is consumed. Outside adjust mode it
                                // passes on, so other handlers can hide the controls or leave
                                // playback.
                                Key.Back, Key.Escape -> {
                                    if (seekAdjustMode.value) {
                                        cancelSeekAdjustMode()
                                        true
                                    } else {
                                        false
                                    }
                                }
                                else -> false
                            }
                        }
                    },
                contentPadding = (8.dp * m.scale).coerceIn(6.dp, 8.dp),
                containerColor = Color.Transparent,
                focusedContainerColor = Color.Transparent,
                focusedBorderWidth = 0.dp,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(bottomGap)) {
                    // Example: a displayed position of 30,000 ms over a duration of 120,000 ms
                    // fills 0.25 of the bar. When the duration is zero or negative, both fills
                    // stay empty instead of dividing by zero.
                    val safeDurationMs = durationMs.coerceAtLeast(0L)
                    val playedFraction = if (safeDurationMs > 0L) {
                        (displayedPositionMs.toFloat() / safeDurationMs).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    val bufferedFraction = if (safeDurationMs > 0L) {
                        (bufferedMs.toFloat() / safeDurationMs).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // Three bars are stacked at the start edge. Later boxes are drawn on top, so
                    // the order is track, then buffered, then played.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(progressHeight),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(progressHeight / 4)
                                .background(Color.White.copy(alpha = 0.2f)),
                        )
                        // The buffered fill is clamped to 1 too, so a buffer reported past the
                        // duration still stops at the full width.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(bufferedFraction)
                                .height(progressHeight / 4)
                                .background(Color.White.copy(alpha = 0.4f)),
                        )
                        // The played fill switches to the theme's primary color while the seek bar
                        // has focus. This is the only focus cue, since the card has no border and
                        // no focused background.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(playedFraction)
                                .height(progressHeight / 4)
                                .background(
                                    if (seekBarFocused.value) MaterialTheme.colorScheme.primary else Color.White,
                                ),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The clock takes the leftover width, so the speed label sits against the
                        // right edge.
                        Text(
                            text = formatClock(displayedPositionMs) + " / " + formatClock(durationMs),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        // The speed label is hidden when the builder returns null or blank text.
                        if (!networkSpeedLabel.isNullOrBlank()) {
                            Text(
                                text = networkSpeedLabel,
                                color = networkSpeedColor,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // With episodes present, Down on any bottom button opens the shelf instead of moving
            // focus. Once the shelf is open, Down is not intercepted, and ordinary focus search
            // can move into the shelf.
            val openShelfOnDown = if (hasEpisodePanel) {
                Modifier.onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && !model.showEpisodeShelf) {
                        openEpisodeShelf()
                        true
                    } else {
                        false
                    }
                }
            } else {
                Modifier
            }

            // Bottom row. Its key handler gets the same arguments as the top row's.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent(PlaybackKeyHandler(onUserInteraction, onTogglePlayPause, isPlaying)),
                horizontalArrangement = Arrangement.spacedBy(bottomGap),
                verticalArrangement = Arrangement.spacedBy(bottomGap),
            ) {
                // Rewind and forward always move by 10 s, unlike the seek bar's duration-based
                // step.
                PlayerControlPill(
                    label = "快退10秒",
                    onClick = { onSeekBy(-10_000L) },
                    modifier = Modifier
                        .focusRequester(rewindFocusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.hasFocus) {
                                bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.REWIND
                            }
                        }
                        .then(openShelfOnDown)
                        .then(upToSeekBar),
                    contentPadding = controlPadding,
                    containerColor = controlButtonColor,
                    focusedContainerColor = controlButtonFocused,
                    iconSize = controlIconSize,
                    icon = Icons.Filled.Replay10,
                )
                // The play/pause button owns the caller's firstControlFocus, which lets the caller
                // focus it when the controls appear. The button passes the current playing state,
                // just as the media keys do.
                PlayerControlPill(
                    label = playPauseLabel,
                    onClick = { onTogglePlayPause(isPlaying) },
                    modifier = Modifier
                        .focusRequester(firstControlFocus)
                        .onFocusChanged { focusState ->
                            if (focusState.hasFocus) {
                                bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.PLAY
                            }
                        }
                        .then(openShelfOnDown)
                        .then(upToSeekBar),
                    contentPadding = controlPadding,
                    containerColor = controlButtonColor,
                    focusedContainerColor = controlButtonFocused,
                    iconSize = controlIconSize,
                    icon = playPauseIcon,
                )
                PlayerControlPill(
                    label = "快进10秒",
                    onClick = { onSeekBy(10_000L) },
                    modifier = Modifier
                        .focusRequester(forwardFocusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.hasFocus) {
                                bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.FORWARD
                            }
                        }
                        .then(openShelfOnDown)
                        .then(upToSeekBar),
                    contentPadding = controlPadding,
                    containerColor = controlButtonColor,
                    focusedContainerColor = controlButtonFocused,
                    iconSize = controlIconSize,
                    icon = Icons.Filled.Forward10,
                )
                // Subtitle, audio, version and danmaku buttons appear only when the model allows
                // them. bottomReturnRequester checks the same flags, so it never targets an absent
                // one.
                if (model.hasSubtitleButton) {
                    PlayerControlPill(
                        label = "字幕",
                        onClick = onShowSubtitlePicker,
                        modifier = Modifier
                            .focusRequester(subtitleFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.SUBTITLE
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = Icons.Filled.Subtitles,
                    )
                }
                if (model.hasAudioButton) {
                    PlayerControlPill(
                        label = "音轨",
                        onClick = onShowAudioPicker,
                        modifier = Modifier
                            .focusRequester(audioFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.AUDIO
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = Icons.Filled.Audiotrack,
                    )
                }
                if (model.hasVersionButton) {
                    PlayerControlPill(
                        label = "版本",
                        onClick = onShowVersionPicker,
                        modifier = Modifier
                            .focusRequester(versionFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.VERSION
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = null,
                    )
                }
                if (model.hasDanmakuButton) {
                    PlayerControlPill(
                        label = "弹幕",
                        onClick = onShowDanmakuPanel,
                        modifier = Modifier
                            .focusRequester(danmakuFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.DANMAKU
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = null,
                    )
                }
                // The settings button is always shown, so its anchor needs no fallback.
                PlayerControlPill(
                    label = "播放设置",
                    onClick = onShowPlayerSettings,
                    modifier = Modifier
                        .focusRequester(playerSettingsFocusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.hasFocus) {
                                bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.SETTINGS
                            }
                        }
                        .then(openShelfOnDown)
                        .then(upToSeekBar),
                    contentPadding = controlPadding,
                    containerColor = controlButtonColor,
                    focusedContainerColor = controlButtonFocused,
                    iconSize = controlIconSize,
                    icon = Icons.Filled.Settings,
                )
                // The episode button opens the shelf the same way the Down handler does.
                if (hasEpisodePanel) {
                    PlayerControlPill(
                        label = "剧集",
                        onClick = { openEpisodeShelf() },
                        modifier = Modifier
                            .focusRequester(episodesFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.EPISODES
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = null,
                    )
                }
                // Retry is shown only while hasError is true.
                if (hasError) {
                    PlayerControlPill(
                        label = "重试",
                        onClick = onRetry,
                        modifier = Modifier
                            .focusRequester(retryFocusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.hasFocus) {
                                    bottomSeekReturnAnchor.value = BottomSeekReturnAnchor.RETRY
                                }
                            }
                            .then(openShelfOnDown)
                            .then(upToSeekBar),
                        contentPadding = controlPadding,
                        containerColor = controlButtonColor,
                        focusedContainerColor = controlButtonFocused,
                        iconSize = controlIconSize,
                        icon = Icons.Filled.Refresh,
                    )
                }
            }

            // The shelf needs both the open flag and a non-empty episode list.
            AnimatedVisibility(
                visible = model.showEpisodeShelf && hasEpisodePanel,
                enter = fadeIn(overlaySpec) + slideInVertically(offsetSpec) { it / 4 },
                exit = fadeOut(overlaySpec) + slideOutVertically(offsetSpec) { it / 4 },
            ) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(bottomGap)) {
                    // Up from any episode card goes to the remembered bottom button. The lambda is
                    // evaluated when focus moves, so it follows the latest anchor.
                    items(model.seasonEpisodes) { episode ->
                        FocusCard(
                            onClick = { onPlayOther(episode.id) },
                            modifier = Modifier.focusProperties { up = bottomReturnRequester() },
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(bottomGap)) {
                                // Thumbnails are requested at a maximum width of 320 and shown at
                                // 160dp × scale in 16:9. Crossfade is off on low-end devices.
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(EmbyImages.itemPrimary(model.baseUrl, episode.id, episode.primaryImageTag, maxWidth = 320))
                                        .crossfade(!lowEndUiDevice)
                                        .build(),
                                    contentDescription = episode.name,
                                    imageLoader = imageLoader,
                                    modifier = Modifier
                                        .width(160.dp * m.scale)
                                        .aspectRatio(16f / 9f),
                                )
                                // A null episode name shows as empty text.
                                Text(
                                    text = episode.name.orEmpty(),
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A focusable button with an optional icon and a text label. It uses FocusCard's focused
 * background instead of a border.
 */
@Composable
private fun PlayerControlPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    contentPadding: Dp,
    containerColor: Color,
    focusedContainerColor: Color,
    iconSize: Dp,
    icon: ImageVector? = null,
) {
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        contentPadding = contentPadding,
        containerColor = containerColor,
        focusedContainerColor = focusedContainerColor,
        focusedBorderWidth = 0.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Without an icon the button shows text only. When an icon is present, the label
            // doubles as its content description.
            if (icon != null) {
                Icon(icon, label, modifier = Modifier.size(iconSize), tint = Color.White)
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// The seek bar's adjust mode and media keys, as PlayerControlsOverlay's local functions do them,
// for the handler classes that hold the bar's states.
internal fun enterSeekAdjustMode(
    durationMs: Long,
    onUserInteraction: () -> Unit,
    positionMs: Long,
    seekAdjustMode: MutableState<Boolean>,
    pendingSeekPreviewMs: MutableState<Long?>,
) {
    // Same rule as the local version: nothing happens while the duration is not positive.
    // Otherwise the preview starts at the clamped position, and the states passed in are written
    // in place.
    if (durationMs <= 0L) {
        return
    }
    onUserInteraction()
    seekAdjustMode.value = true
    pendingSeekPreviewMs.value = positionMs.coerceIn(0L, durationMs)
}

/**
 * The pending preview is clamped to the current duration. Both states are cleared before the seek,
 * and no seek is issued when nothing is pending.
 */
internal fun commitSeekAdjustMode(
    durationMs: Long,
    onSeekToAbs: (Long) -> Unit,
    pendingSeekPreviewMs: MutableState<Long?>,
    seekAdjustMode: MutableState<Boolean>,
) {
    val targetMs = pendingSeekPreviewMs.value?.coerceIn(0L, durationMs.coerceAtLeast(0L))
    seekAdjustMode.value = false
    pendingSeekPreviewMs.value = null
    if (targetMs != null) {
        onSeekToAbs(targetMs)
    }
}

/**
 * Clears adjust mode and the preview without seeking.
 */
internal fun cancelSeekAdjustMode(seekAdjustMode: MutableState<Boolean>, pendingSeekPreviewMs: MutableState<Long?>) {
    seekAdjustMode.value = false
    pendingSeekPreviewMs.value = null
}

/**
 * Steps from the pending preview or the position. The result is clamped to 0..duration when the
 * duration is known, and only to ≥0 otherwise. It then reports interaction.
 */
internal fun stepSeekPreview(
    durationMs: Long,
    positionMs: Long,
    onUserInteraction: () -> Unit,
    pendingSeekPreviewMs: MutableState<Long?>,
    deltaMs: Long,
) {
    val safeDurationMs = durationMs.coerceAtLeast(0L)
    val baseMs = (pendingSeekPreviewMs.value ?: positionMs).coerceAtLeast(0L)
    pendingSeekPreviewMs.value = if (safeDurationMs > 0L) {
        (baseMs + deltaMs).coerceIn(0L, safeDurationMs)
    } else {
        (baseMs + deltaMs).coerceAtLeast(0L)
    }
    onUserInteraction()
}

/**
 * Consumes the three media keys and hands the toggle the current playing state. Play and Pause
 * call it only when that would change the state. Any other key returns false.
 */
internal fun handleMediaPlaybackKey(
    onUserInteraction: () -> Unit,
    onTogglePlayPause: (Boolean) -> Unit,
    isPlaying: Boolean,
    key: Key,
): Boolean = when (key) {
    Key.MediaPlayPause -> {
        onUserInteraction()
        onTogglePlayPause(isPlaying)
        true
    }
    Key.MediaPlay -> {
        onUserInteraction()
        if (!isPlaying) {
            onTogglePlayPause(false)
        }
        true
    }
    Key.MediaPause -> {
        onUserInteraction()
        if (isPlaying) {
            onTogglePlayPause(true)
        }
        true
    }
    else -> false
}

// The seek bar's Up and Down targets, as PlayerControlsOverlay's local functions choose them.
internal fun topReturnRequester(
    topBackFocus: FocusRequester,
    model: PlayerControlsOverlayModel,
    topNextFocus: FocusRequester,
    topPrevFocus: FocusRequester,
    lastTopAnchor: MutableState<TopSeekReturnAnchor>,
): FocusRequester = when (lastTopAnchor.value) {
    // The remembered top anchor resolves to a requester, with each missing episode button falling
    // back to the other one.
    TopSeekReturnAnchor.BACK -> topBackFocus
    TopSeekReturnAnchor.PREV -> if (model.prevEpisodeId.isNullOrBlank()) topNextFocus else topPrevFocus
    TopSeekReturnAnchor.NEXT -> if (model.nextEpisodeId.isNullOrBlank()) topPrevFocus else topNextFocus
}

/**
 * The remembered bottom anchor resolves to a requester. Each conditional button falls back to the
 * play/pause requester when its flag is false.
 */
internal fun bottomReturnRequester(
    bottomRewindFocus: FocusRequester,
    bottomPlayFocus: FocusRequester,
    bottomForwardFocus: FocusRequester,
    model: PlayerControlsOverlayModel,
    bottomSubtitleFocus: FocusRequester,
    bottomAudioFocus: FocusRequester,
    bottomVersionFocus: FocusRequester,
    bottomDanmakuFocus: FocusRequester,
    bottomSettingsFocus: FocusRequester,
    episodesAvailable: Boolean,
    bottomEpisodesFocus: FocusRequester,
    hasRetryButton: Boolean,
    bottomRetryFocus: FocusRequester,
    lastBottomAnchor: MutableState<BottomSeekReturnAnchor>,
): FocusRequester = when (lastBottomAnchor.value) {
    BottomSeekReturnAnchor.REWIND -> bottomRewindFocus
    BottomSeekReturnAnchor.PLAY -> bottomPlayFocus
    BottomSeekReturnAnchor.FORWARD -> bottomForwardFocus
    BottomSeekReturnAnchor.SUBTITLE -> if (model.hasSubtitleButton) bottomSubtitleFocus else bottomPlayFocus
    BottomSeekReturnAnchor.AUDIO -> if (model.hasAudioButton) bottomAudioFocus else bottomPlayFocus
    BottomSeekReturnAnchor.VERSION -> if (model.hasVersionButton) bottomVersionFocus else bottomPlayFocus
    BottomSeekReturnAnchor.DANMAKU -> if (model.hasDanmakuButton) bottomDanmakuFocus else bottomPlayFocus
    BottomSeekReturnAnchor.SETTINGS -> bottomSettingsFocus
    BottomSeekReturnAnchor.EPISODES -> if (episodesAvailable) bottomEpisodesFocus else bottomPlayFocus
    BottomSeekReturnAnchor.RETRY -> if (hasRetryButton) bottomRetryFocus else bottomPlayFocus
}
