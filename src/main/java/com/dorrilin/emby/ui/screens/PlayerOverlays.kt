/*
 * Builds the player's overlays: the option pickers, the drawn subtitle, the loading, status-glyph
 * and compact seek overlays, and the link that reports playback to the remote-control hub. Each
 * picker turns its inputs into a list of PickerOption values and hands them to PickerOverlay,
 * which draws a right-side panel, moves focus to the first option after a short delay and closes
 * on Back. The subtitle, loading and glyph overlays return before drawing anything when their
 * input is absent or inactive. PlayerRemotePlaybackSync pushes a fresh playback update whenever
 * the watched values change, and clears the hub's playback state when it leaves the composition.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.player.PlayerEngine
import kotlinx.coroutines.delay

// The player's pickers, loading and status overlays, and the remote-state link, as
// PlayerPlaybackContent calls them.

// A side panel listing the options; Back closes it, and the first option takes focus.
@Composable
internal fun PickerOverlay(
    title: String,
    options: List<PickerOption>,
    onDismiss: () -> Unit,
) {
    // Passed to the list content; the LaunchedEffect at the end of this function requests focus
    // through it.
    val firstOptionFocusRequester = remember { FocusRequester() }
    // Shared with the list content as the focused-row index, and reset to 0 each time the panel
    // enters the composition.
    val activeOptionIndex = remember { mutableStateOf(0) }
    BackHandler(onBack = onDismiss)
    // Back from an option closes the panel too: unhandled, Compose takes it to move the focus out
    // to the player's root, and it would not reach the handler above.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
            .onKeyEvent { event ->
                if (event.key != Key.Back || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Reached only for a Back KeyDown, and returning true consumes it. Every other
                // key, and the Back KeyUp, returns false and keeps propagating, so D-pad moves
                // inside the list still work.
                onDismiss()
                true
            },
    ) {
        // A fixed 420dp panel pinned to the right edge at full height, over a translucent scrim
        // that covers the whole player.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(420.dp)
                .fillMaxHeight()
                .background(Color(0xF01B1E23))
                .padding(16.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            // PickerOverlayListContent builds the rows from the options, the first-option
            // requester and the focused-index state.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                content = PickerOverlayListContent(options, firstOptionFocusRequester, activeOptionIndex),
            )
        }
    }
    // Keyed on the option count, so focus is requested again only when the number of options
    // changes, not when a title or a checked state changes. The 60ms delay gives the list time to
    // compose its first row. runCatching swallows the exception that requestFocus throws when the
    // requester is not attached, for example with an empty list.
    LaunchedEffect(options.size) {
        delay(60L)
        runCatching { firstOptionFocusRequester.requestFocus() }
    }
}

// Remembers which option row holds focus.
internal class PickerOptionFocusHandler(
    private val index: Int,
    private val activeOptionIndex: MutableState<Int>,
) : (FocusState) -> Unit {
    /**
     * Used as a (FocusState) -> Unit callback. Only gaining focus writes the index and losing
     * focus writes nothing, so the state keeps the row focused most recently.
     */
    override fun invoke(state: FocusState) {
        if (state.isFocused) activeOptionIndex.value = index
    }
}

/**
 * A checked option gets a check-mark prefix; the second line appears only when the subtitle is
 * non-null and not blank.
 */
@Composable
internal fun PickerOptionLabel(option: PickerOption) {
    Column {
        Text(
            text = if (option.selected) "✓ ${option.title}" else option.title,
            style = MaterialTheme.typography.bodyLarge,
        )
        option.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Tries three fallbacks in order: a non-blank displayTitle, then language and codec joined by " ·
 * " with nulls skipped, then "轨道" plus the stream index. Example: language "eng" with a null codec
 * gives "eng"; both null with index 3 gives "轨道 3"; a blank language with a null codec joins to
 * blank and also falls back.
 */
private fun trackLabel(stream: MediaStream): String =
    stream.displayTitle?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(stream.language, stream.codec).joinToString(" · ").ifBlank { "轨道 ${stream.index}" }

// Subtitle picker: "关闭字幕" (null) first, then every subtitle stream.
@Composable
internal fun SubtitlePickerOverlay(
    title: String,
    tracks: List<MediaStream>,
    selectedTrack: Int?,
    onSelect: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The "off" entry comes first and is checked when selectedTrack is null. Tracks match on their
    // stream index, not on their list position. A null isExternal is labelled as embedded ("内嵌").
    val options = buildList {
        add(PickerOption(title = "关闭字幕", selected = selectedTrack == null, onClick = { onSelect(null) }))
        tracks.forEach { track ->
            add(
                PickerOption(
                    title = trackLabel(track),
                    subtitle = if (track.isExternal == true) "外挂" else "内嵌",
                    selected = track.index == selectedTrack,
                    onClick = { onSelect(track.index) },
                )
            )
        }
    }
    PickerOverlay(title = title, options = options, onDismiss = onDismiss)
}

@Composable
internal fun AudioPickerOverlay(
    title: String,
    tracks: List<MediaStream>,
    selectedTrack: Int?,
    onSelect: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the subtitle picker, this one has no "off" entry, so a null selectedTrack leaves
    // every row unchecked. A null codec simply hides the second line.
    val options = tracks.map { track ->
        PickerOption(
            title = trackLabel(track),
            subtitle = track.codec,
            selected = track.index == selectedTrack,
            onClick = { onSelect(track.index) },
        )
    }
    PickerOverlay(title = title, options = options, onDismiss = onDismiss)
}

@Composable
internal fun VersionPickerOverlay(
    title: String,
    mediaSources: List<MediaSourceInfo>,
    selectedMediaSourceId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The title falls back to the id when the name is null or blank, and to "" when the id is
    // missing too. A source without an id sends "" to onSelect. A null selectedMediaSourceId
    // matches a source whose id is also null.
    val options = mediaSources.map { source ->
        PickerOption(
            title = source.name?.takeIf { it.isNotBlank() } ?: source.id.orEmpty(),
            subtitle = source.container,
            selected = source.id == selectedMediaSourceId,
            onClick = { onSelect(source.id.orEmpty()) },
        )
    }
    PickerOverlay(title = title, options = options, onDismiss = onDismiss)
}

// Engine choice (ExoPlayer or VLC) and ExoPlayer's software audio decoding.
@Composable
internal fun PlayerSettingsOverlay(
    title: String,
    engine: PlayerEngine,
    exoAudioPreferSoftware: Boolean,
    onSelect: (PlayerEngine) -> Unit,
    onToggleExoAudioSoftDecode: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The first two entries are mutually exclusive by engine. The third is always listed: its
    // checked state mirrors the flag, and clicking it only calls the toggle.
    val options = listOf(
        PickerOption(title = "ExoPlayer", selected = engine == PlayerEngine.EXO, onClick = { onSelect(PlayerEngine.EXO) }),
        PickerOption(title = "VLC", selected = engine == PlayerEngine.VLC, onClick = { onSelect(PlayerEngine.VLC) }),
        PickerOption(
            title = if (exoAudioPreferSoftware) "音频软解：开" else "音频软解：关",
            subtitle = "仅 ExoPlayer",
            selected = exoAudioPreferSoftware,
            onClick = onToggleExoAudioSoftDecode,
        ),
    )
    PickerOverlay(title = title, options = options, onDismiss = onDismiss)
}

// The text subtitle drawn by the app; it sits higher while the controls take the bottom.
@Composable
internal fun SubtitleOverlay(
    text: String?,
    reserveChromeSpace: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returns before composing anything for null or blank text. With the controls shown, the
    // bottom padding rises from 48dp to 160dp.
    val shown = text?.takeIf { it.isNotBlank() } ?: return
    Box(modifier.padding(bottom = if (reserveChromeSpace) 160.dp else 48.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            text = shown,
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}

// Shown while the player prepares or buffers, with the network speed when it is known.
@Composable
internal fun PlayerLoadingOverlay(
    mediaSourceId: String?,
    loadingTelemetry: PlayerLoadingTelemetry,
    supportsNetworkSpeed: Boolean,
    modifier: Modifier = Modifier,
) {
    // Draws nothing unless the telemetry is active. The PREPARING phase shows the loading text and
    // every other phase shows the buffering text. The speed line appears only when
    // buildNetworkSpeedText returns non-null.
    if (!loadingTelemetry.isActive) return
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = if (loadingTelemetry.phase == PlayerLoadingPhase.PREPARING) "正在加载" else "缓冲中",
            color = Color.White,
        )
        buildNetworkSpeedText(loadingTelemetry.speedBytesPerSecond, supportsNetworkSpeed, "网速")?.let {
            Text(text = it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// The play/pause glyph shown briefly after a toggle; it is dismissed after a short while.
@Composable
internal fun BoxScope.PlaybackStatusGlyphOverlay(
    statusGlyph: PlaybackStatusGlyphPresentation?,
    forceCompactChrome: Boolean,
    overlayVisible: Boolean,
    onDismiss: (Int) -> Unit,
) {
    // Keyed on the nonce, so every new glyph restarts the 900ms timer. onDismiss gets that nonce
    // back, which identifies the glyph that timed out.
    val glyph = statusGlyph ?: return
    LaunchedEffect(glyph.nonce) {
        delay(900L)
        onDismiss(glyph.nonce)
    }
    // The timer is already running by this point, so a glyph hidden behind the visible overlay
    // still expires on schedule.
    if (overlayVisible) return
    // The icon is drawn at 40% of the box: 28.8dp for compact chrome, 44.8dp otherwise.
    val size = if (forceCompactChrome) 72.dp else 112.dp
    Box(Modifier.align(Alignment.Center).size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize(), onDraw = PlaybackStatusGlyphCanvasLambda(glyph))
        PlaybackStatusGlyphIcon(size * 0.4f)(glyph.kind)
    }
}

// A thin seek bar shown while seeking with the controls hidden.
@Composable
internal fun CompactSeekOverlay(
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    modifier: Modifier = Modifier,
) {
    // Example: 30_000 of 120_000ms gives 0.25. A zero or negative duration gives 0, and a position
    // past the end is clamped to 1.
    val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 24.dp)) {
        Text(text = "${formatPlaybackClock(positionMs)} / ${formatPlaybackClock(durationMs)}", color = Color.White)
        LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().height(4.dp))
    }
}

/**
 * Negative input counts as 0, and hours appear only when non-zero. Example: 3_725_000ms is 3725s,
 * shown as "1:02:05"; 65_000ms is shown as "01:05".
 */
private fun formatPlaybackClock(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
}

// Publishes the player's state to the LAN remote-control page, and clears it on leaving.
@Composable
internal fun PlayerRemotePlaybackSync(
    container: AppContainer,
    state: PlayerRuntimeState,
    chromeState: PlayerChromeState,
    engine: PlayerEngine,
    titleText: String?,
    runTimeTicks: Long?,
) {
    // The snapshot is rebuilt on every recomposition. The effect below relaunches when it, the
    // title, either chrome flag or the error differs from the previous composition, and each
    // launch sends a full update with playerActive set to true.
    val snapshot = state.transportSnapshot(engine, runTimeTicks)
    LaunchedEffect(snapshot, titleText, chromeState.controlsVisible, chromeState.overlayVisible, state.playerError) {
        container.remoteControlHub.updatePlayback(
            playerActive = true,
            mediaTitle = titleText,
            isPlaying = snapshot.isPlayingNow(),
            controlsVisible = chromeState.controlsVisible,
            overlayVisible = chromeState.overlayVisible,
            positionMs = snapshot.visiblePositionMs(),
            durationMs = snapshot.durationMs(),
            errorMessage = state.playerError,
        )
    }
    // Keyed on the container, so the hub's playback state is cleared when this leaves the
    // composition or when the container instance changes.
    androidx.compose.runtime.DisposableEffect(container) {
        onDispose { container.remoteControlHub.clearPlaybackState() }
    }
}
