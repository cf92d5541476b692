package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.Socks5ProxyConfig
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.player.ExoPlayerPane
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.RequestedAudioTrackSpec
import com.dorrilin.emby.player.RequestedSubtitleTrackSpec
import com.dorrilin.emby.player.VlcPlayerPane
import io.github.peerless2012.ass.media.type.AssRenderType
import okhttp3.OkHttpClient

// Draws the player of the active engine (ExoPlayer or VLC), wires the engine callbacks
// to the runtime state, and layers the danmaku and subtitle overlays on top.
@Composable
private fun BoxScope.PlayerPlaybackSurface(
    container: AppContainer,
    api: EmbyApi,
    client: OkHttpClient,
    settings: AppSettings,
    payload: PlaybackPayload,
    engine: PlayerEngine,
    state: PlayerRuntimeState,
    chromeState: PlayerChromeState,
    context: PlaybackReportContext,
    selectedAudioStreamIndex: Int?,
    selectedAudioOrdinal: Int?,
    selectedAudioStream: MediaStream?,
    selectedSubtitleStreamIndex: Int?,
    titleText: String?,
    exoAudioPreferSoftware: Boolean,
    selectedAudioCodec: String,
    renderPolicy: VideoRenderPolicy,
    hdrSmpteAutoCorrection: Boolean,
    exoUrl: String?,
    exoMimeTypeHint: String?,
    exoAudioBridgeUrl: String?,
    exoSubtitleConfigs: List<MediaItem.SubtitleConfiguration>,
    exoDirectAssFilePath: String?,
    exoSubtitleCues: List<SubtitleCue>,
    selectedSubtitleIsEmbeddedAss: Boolean,
    exoShowNativeSubtitleView: Boolean,
    exoAssRenderType: AssRenderType,
    exoCanFallbackToMp4: Boolean,
    exoUseMp4Fallback: Boolean,
    effectiveSocks5Proxy: Socks5ProxyConfig,
    vlcUrl: String?,
    vlcFallbackUrls: List<String>,
    vlcDirectAssFilePath: String?,
    vlcSubtitleUrl: String?,
    vlcHttpHostHeader: String?,
    preparedPlayback: PlayerPreparedPlaybackState,
    playerDanmakuState: PlayerDanmakuState,
    onPlaybackEnded: () -> Unit,
) {
    val controlsVisible = chromeState.controlsVisible
    // Safety margins apply only while the controls are visible and no overlay is open. An open
    // overlay hides the controls' space, so nothing is reserved then.
    val subtitleSafetyActive = controlsVisible && !chromeState.overlayVisible
    val density = LocalDensity.current
    // With a direct ASS file on VLC, the ASS overlay further down draws the subtitles by itself.
    // VLC then gets no subtitle URL and no requested subtitle track, so it does not render a
    // second copy.
    val vlcAssSubtitleUiSuppressed = engine == PlayerEngine.VLC &&
        !vlcDirectAssFilePath.isNullOrBlank()
    val externalSubtitleSelected = preparedPlayback.subtitlePlan.selectedStream != null
    // Cue text is looked up only for ExoPlayer when there are cues. A negative position is treated
    // as 0 so the lookup never gets a time before the start.
    val currentExoSubtitleText = if (engine == PlayerEngine.EXO && exoSubtitleCues.isNotEmpty()) {
        activeSubtitleTextAt(
            cues = exoSubtitleCues,
            positionMs = state.exoPositionMs.coerceAtLeast(0L),
        )
    } else {
        null
    }
    // Whether the bottom of the danmaku area must stay clear depends on which subtitle path is
    // active: cue text, an external stream, embedded ASS, or a direct ASS file on either engine.
    val shouldReserveChromeOverlap = shouldReserveDanmakuSubtitleSafety(
        engine = engine,
        currentExoSubtitleText = currentExoSubtitleText,
        externalSubtitleSelected = externalSubtitleSelected,
        embeddedAssSubtitleActive = exoShowNativeSubtitleView,
        exoDirectAssFilePath = exoDirectAssFilePath,
        vlcDirectAssFilePath = vlcDirectAssFilePath,
    )
    val danmakuSubtitleSafetyPx = with(density) {
        calculateSubtitleSafetyDp(
            shouldReserveChromeOverlap = shouldReserveChromeOverlap,
            controlsVisible = subtitleSafetyActive,
        ).roundToPx()
    }
    // The top margin keeps danmaku clear of the controls' top area. For example, 220dp at density
    // 2.0 rounds to 440px.
    val danmakuTopSafetyPx = if (subtitleSafetyActive) {
        with(density) { 220.dp.roundToPx() }
    } else {
        0
    }
    PlayerRemotePlaybackSync(
        container = container,
        state = state,
        chromeState = chromeState,
        engine = engine,
        titleText = titleText,
        runTimeTicks = payload.runTimeTicks,
    )
    // The snapshot is passed as a lambda, so telemetry reads the state when it reports, not the
    // values from this composition.
    PlayerPlaybackTelemetry(
        api = api,
        context = context,
        transportSnapshot = {
            state.transportSnapshot(
                engine = engine,
                runTimeTicks = payload.runTimeTicks,
            )
        },
        selectedAudioStreamIndex = selectedAudioStreamIndex,
        selectedSubtitleStreamIndex = selectedSubtitleStreamIndex,
        playerError = state.playerError,
    )

    when (engine) {
        PlayerEngine.EXO -> {
            ExoPlayerPane(
                okHttpClient = client,
                url = exoUrl,
                subtitleConfigs = exoSubtitleConfigs,
                hasSelectedSubtitle = selectedSubtitleStreamIndex != null,
                selectedSubtitleLanguage = preparedPlayback.subtitlePlan.selectedStream?.language,
                requestedAudioTrack = RequestedAudioTrackSpec(
                    selectedAudioStreamIndex = selectedAudioStreamIndex,
                    selectedAudioOrdinal = selectedAudioOrdinal,
                    language = selectedAudioStream?.language,
                    displayTitle = selectedAudioStream?.displayTitle,
                    codec = selectedAudioStream?.codec,
                    channelCount = selectedAudioStream?.channels,
                ),
                shouldUseDirectAssRenderer = selectedSubtitleIsEmbeddedAss &&
                    !preparedPlayback.subtitlePlan.exoUseDirectAssRenderer,
                mimeType = exoMimeTypeHint,
                audioCodecHint = selectedAudioCodec.takeIf { it.isNotBlank() },
                audioBridgeUrl = exoAudioBridgeUrl,
                vlcDecodeMode = settings.vlcDecodeMode,
                preferSoftwareAudioRenderer = exoAudioPreferSoftware,
                preferSoftwareVideoRenderer = false,
                preferTextureOutput = renderPolicy.exoPreferTextureOutput,
                hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
                embeddedAssRenderType = exoAssRenderType,
                showNativeSubtitles = exoShowNativeSubtitleView,
                modifier = Modifier.fillMaxSize(),
                onPlayerReady = state::onExoPlayerChanged,
                onProgress = state::onExoProgress,
                onPlaybackStateChanged = state::onExoPlaybackStateChanged,
                onRenderedFirstFrame = state::onExoRenderedFirstFrame,
                onPlaybackSpeedSample = state::onExoSpeedSample,
                onPlayWhenReadyStart = state::clearPlayerError,
                onPlaybackEnded = onPlaybackEnded,
                onTranscodeFallback = { msg ->
                    if (!exoUseMp4Fallback && exoCanFallbackToMp4) {
                        // The progress restore is queued before the source switches to mp4, so
                        // playback resumes at the current position instead of starting over.
                        state.queueProgressRestore("exo-fallback-mp4", engine)
                        preparedPlayback.enableExoMp4Fallback()
                        state.clearPlayerError()
                        AppLog.w("Player", "Exo 播放错误，自动回退 mp4: $msg")
                    } else {
                        AppLog.w("Player", "Exo 播放错误: $msg")
                        state.updatePlayerError(msg)
                    }
                },
            )
        }

        PlayerEngine.VLC -> {
            // The VLC pane is not created until its subtitle is ready, so it never starts with the
            // wrong subtitle setup. Until then a black spacer fills the area.
            if (preparedPlayback.vlcSubtitleReady) {
                VlcPlayerPane(
                    url = vlcUrl,
                    fallbackUrls = vlcFallbackUrls,
                    subtitleUrl = vlcSubtitleUrl?.takeUnless { vlcAssSubtitleUiSuppressed },
                    apiKey = payload.apiKey,
                    requestedSubtitleTrack = if (vlcAssSubtitleUiSuppressed) {
                        null
                    } else {
                        RequestedSubtitleTrackSpec(
                            subtitleStreamIndex = selectedSubtitleStreamIndex,
                            language = preparedPlayback.subtitlePlan.selectedStream?.language,
                            displayTitle = preparedPlayback.subtitlePlan.selectedStream?.displayTitle,
                            codec = preparedPlayback.subtitlePlan.selectedStream?.codec,
                            isExternal = preparedPlayback.subtitlePlan.selectedStream?.isExternal == true,
                        )
                    },
                    requestedAudioTrack = RequestedAudioTrackSpec(
                        selectedAudioStreamIndex = selectedAudioStreamIndex,
                        selectedAudioOrdinal = selectedAudioOrdinal,
                        language = selectedAudioStream?.language,
                        displayTitle = selectedAudioStream?.displayTitle,
                        codec = selectedAudioStream?.codec,
                        channelCount = selectedAudioStream?.channels,
                    ),
                    vlcDecodeMode = settings.vlcDecodeMode,
                    socks5Proxy = effectiveSocks5Proxy,
                    preferredHostHeader = vlcHttpHostHeader,
                    preferTextureOutput = renderPolicy.vlcPreferTextureOutput,
                    hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
                    startFromAudioOnly = 0,
                    modifier = Modifier.fillMaxSize(),
                    onPlayerReady = state::onVlcPlayerChanged,
                    onPreparingChanged = state::onVlcPreparing,
                    onBufferingChanged = state::onVlcBufferingChanged,
                    onRenderedFirstFrame = state::onVlcRenderedFirstFrame,
                    onPlaybackSpeedSample = state::onVlcSpeedSample,
                    onProgress = state::onVlcProgress,
                    onEnded = onPlaybackEnded,
                    onPlaybackError = { msg ->
                        AppLog.w("Player", "VLC 播放错误: $msg")
                        state.updatePlayerError(msg)
                    },
                )
            } else {
                Spacer(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                )
            }
        }
    }

    // Pending seeks are applied to the player of the active engine. The session id and the URLs
    // let the effects notice a source change.
    PlayerProgressRestoreEffects(
        engine = engine,
        currentPlaySessionId = context.mediaSourceId,
        exoPlayer = state.exoPlayer,
        vlcPlayer = state.vlcPlayer,
        pendingSeekMs = state.pendingSeekMs,
        pendingSeekOriginMs = state.pendingSeekOriginMs,
        exoUrl = exoUrl,
        vlcUrl = vlcUrl,
        selectedSubtitleStreamIndex = selectedSubtitleStreamIndex,
        selectedAudioStreamIndex = selectedAudioStreamIndex,
        { _, _, _ -> },
        { _, _ -> },
        { _, _, _ -> },
        { _, _ -> },
        consumePendingSeek = state::consumePendingSeek,
    )
    // The danmaku overlay is composed only when there are comments, so an empty list adds no
    // layer.
    if (playerDanmakuState.comments.isNotEmpty()) {
        DanmakuOverlay(
            comments = playerDanmakuState.comments,
            settings = settings.danmakuDisplay,
            currentPositionMs = when (engine) {
                // The live player position is preferred. The last reported position is used while
                // no player instance exists yet.
                PlayerEngine.EXO -> state.exoPlayer?.currentPosition ?: state.exoPositionMs
                PlayerEngine.VLC -> state.vlcPlayer?.currentPositionMs() ?: state.vlcPositionMs
            },
            isPlaying = state.isPlaying(engine),
            sourceTimeShiftMs = playerDanmakuState.sourceShiftMs,
            bottomSafetyPx = danmakuSubtitleSafetyPx,
            topSafetyPx = danmakuTopSafetyPx,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // The text overlay is shown only for ExoPlayer and only when the active cue has visible text.
    // Blank cues draw nothing.
    if (engine == PlayerEngine.EXO && !currentExoSubtitleText.isNullOrBlank()) {
        SubtitleOverlay(
            text = currentExoSubtitleText,
            reserveChromeSpace = subtitleSafetyActive,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
        )
    }

    // A direct ASS file is drawn by this overlay, which reads the position on each request so it
    // follows playback without recomposition.
    if (engine == PlayerEngine.EXO && !exoDirectAssFilePath.isNullOrBlank()) {
        ExternalAssOverlay(
            assFilePath = exoDirectAssFilePath,
            currentPositionMsProvider = {
                state.exoPlayer?.currentPosition ?: state.exoPositionMs
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // This is the VLC counterpart of the overlay above. It is the reason VLC's own subtitle input
    // is suppressed earlier.
    if (engine == PlayerEngine.VLC && !vlcDirectAssFilePath.isNullOrBlank()) {
        ExternalAssOverlay(
            assFilePath = vlcDirectAssFilePath,
            currentPositionMsProvider = {
                state.vlcPlayer?.currentPositionMs() ?: state.vlcPositionMs
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

}
