/*
 * Plays one URL in a Compose-hosted PlayerView. The ExoPlayer is rebuilt by createExoRuntime
 * whenever a source or decoder setting changes. On some devices the audio can instead be played by
 * a libVLC player, the audio bridge, while ExoPlayer plays only the video. One effect attaches
 * listeners, sets track parameters, effects and the media item, and prepares the player. Two
 * lighter effects keep the text and audio track settings current, and another starts and stops the
 * bridge. A loop polling every 500 ms reports progress and speed and keeps the bridge following
 * ExoPlayer's play state and position. If the bridge fails or stays silent, audio falls back to
 * ExoPlayer.
 */
package com.dorrilin.emby.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.ui.PlayerView
import com.dorrilin.emby.diag.AppLog
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.type.AssRenderType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * First line of a playback error as the player screen shows it: the error code name, the HTTP
 * status when a response was refused, and the message.
 */
internal fun buildExoErrorMessage(error: PlaybackException): String {
    // With code name ERROR_CODE_IO_BAD_HTTP_STATUS, a refused 404 and message "Response code:
    // 404", the result is "ERROR_CODE_IO_BAD_HTTP_STATUS HTTP 404 Response code: 404". Null parts
    // are left out.
    val httpCode = findInvalidResponseCode(error)?.responseCode
    return listOfNotNull(error.errorCodeName, httpCode?.let { "HTTP $it" }, error.message).joinToString(" ")
}

/**
 * Builds one ExoPlayer for a source: the app's OkHttp client as data source (bytes counted into
 * [totalBytes] for speed samples), Emby's retry policy, embedded ASS through the ASS extractor, and
 * decoders ordered by the software preferences.
 */
@OptIn(UnstableApi::class)
private fun createExoRuntime(
    context: Context,
    okHttpClient: OkHttpClient,
    shouldUseDirectAssRenderer: Boolean,
    embeddedAssRenderType: AssRenderType,
    preferSoftwareAudioRenderer: Boolean,
    preferSoftwareVideoRenderer: Boolean,
    audioCodecHint: String?,
    legacyAmlogicDevice: Boolean,
    s905FamilyDevice: Boolean,
    totalBytes: AtomicLong,
): ExoRuntime {
    // The same handler goes to the MKV extractor and into ExoRuntime, where the pane's effect
    // initialises it with the player.
    val assHandler = AssHandler(embeddedAssRenderType)
    val trackSelector = DefaultTrackSelector(context)
    // Every transfer on this data source adds its byte count to the shared total. The total is
    // never reset here; the pane hands the running value to PlaybackSpeedSampler.
    val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient).setTransferListener(
        object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                totalBytes.addAndGet(bytesTransferred.toLong())
            }
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        },
    )
    // One parser factory serves both the extractor and the media source factory, so embedded and
    // sidecar subtitles use the same parsers.
    val subtitleParserFactory = StableAssSubtitleParserFactory(DefaultSubtitleParserFactory())
    // The ASS-aware MKV extractor is used only when direct ASS rendering is chosen; otherwise the
    // default extractors are used.
    val extractorsFactory = if (shouldUseDirectAssRenderer) {
        DefaultExtractorsFactory().withAssMkvSupportCompat(subtitleParserFactory, assHandler)
    } else {
        DefaultExtractorsFactory()
    }
    val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
        .setSubtitleParserFactory(subtitleParserFactory)
        .setLoadErrorHandlingPolicy(EmbyLoadErrorHandlingPolicy())
    // Decoders: a Dolby Vision stream that has none falls back to H.265 decoders on legacy boxes,
    // known-bad Amlogic HEVC decoders are dropped there, and software decoders go first when asked.
    val codecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        val infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            .ifEmpty {
                // Used only when the default lookup finds no decoder at all for the MIME type.
                fallbackVideoMimeTypeForLegacyCompat(mimeType, legacyAmlogicDevice, s905FamilyDevice)
                    ?.let { MediaCodecSelector.DEFAULT.getDecoderInfos(it, requiresSecureDecoder, requiresTunnelingDecoder) }
                    .orEmpty()
            }
            .filterNot { legacyAmlogicDevice && isKnownBadLegacyAmlogicHevcDecoder(it.name) }
        // partition keeps the original order within each group. For example, [hwA, swB, hwC] gives
        // soft [swB] and hard [hwA, hwC], and preferring software yields [swB, hwA, hwC].
        val (soft, hard) = infos.partition { it.softwareOnly }
        // The software preferences are checked first, so a legacy device that prefers software
        // audio gets soft-then-hard for Dolby audio, not the Dolby reorder.
        val ordered = when {
            MimeTypes.isVideo(mimeType) && preferSoftwareVideoRenderer -> soft + hard
            MimeTypes.isAudio(mimeType) && preferSoftwareAudioRenderer -> soft + hard
            legacyAmlogicDevice && isDolbyAudioMimeType(mimeType) -> reorderLegacyAmlogicDolbyDecoders(infos)
            else -> infos
        }
        AppLog.i(
            "EXO",
            "decoders mime=$mimeType hard=${hard.joinToString(transform = ExoPlayerPaneHardNames)} " +
                "soft=${soft.joinToString(transform = ExoPlayerPaneSoftNames)} " +
                "order=${ordered.joinToString(transform = ExoPlayerPaneDecoderNames)}",
        )
        ordered
    }
    // Decoder fallback lets a renderer try the next decoder in the ordered list when one fails to
    // initialise.
    val renderersFactory = object : DefaultRenderersFactory(context) {
        // Legacy boxes get every layout mixed down to stereo.
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink? =
            if (legacyAmlogicDevice) {
                DefaultAudioSink.Builder(context)
                    .setAudioProcessors(buildForcedStereoAudioProcessors())
                    .build()
            } else {
                super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
            }
    }
        .setExtensionRendererMode(
            resolveAudioExtensionRendererMode(preferSoftwareAudioRenderer, legacyAmlogicDevice, audioCodecHint),
        )
        .setMediaCodecSelector(codecSelector)
        .setEnableDecoderFallback(true)
    val player = ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(mediaSourceFactory)
        .setTrackSelector(trackSelector)
        .build()
    return ExoRuntime(player, assHandler, trackSelector)
}

@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerPane(
    okHttpClient: OkHttpClient,
    url: String?,
    subtitleConfigs: List<MediaItem.SubtitleConfiguration>,
    hasSelectedSubtitle: Boolean,
    selectedSubtitleLanguage: String?,
    requestedAudioTrack: RequestedAudioTrackSpec?,
    shouldUseDirectAssRenderer: Boolean,
    mimeType: String?,
    audioCodecHint: String?,
    audioBridgeUrl: String?,
    vlcDecodeMode: VlcDecodeMode,
    preferSoftwareAudioRenderer: Boolean,
    preferSoftwareVideoRenderer: Boolean,
    preferTextureOutput: Boolean,
    hdrSmpteAutoCorrection: Boolean,
    embeddedAssRenderType: AssRenderType,
    showNativeSubtitles: Boolean,
    modifier: Modifier = Modifier,
    onPlayerReady: (Player?) -> Unit = ExoPlayerPaneNoOpPlayer,
    onProgress: (Long, Long, Long, Boolean) -> Unit,
    onPlaybackStateChanged: ((Int, Boolean, Boolean, Boolean) -> Unit)? = null,
    onRenderedFirstFrame: () -> Unit = ExoPlayerPaneNoOpAction2,
    onPlaybackSpeedSample: (Long?) -> Unit,
    onPlayWhenReadyStart: () -> Unit = ExoPlayerPaneNoOpAction3,
    onPlaybackEnded: () -> Unit = ExoPlayerPaneNoOpAction4,
    onTranscodeFallback: (String) -> Unit = ExoPlayerPaneNoOpString,
) {
    // With no URL, only a black view is shown, and no player is created.
    if (url.isNullOrBlank()) {
        AndroidView(factory = CreateKeepOnBlackView, modifier = modifier, update = ConfigureKeepOnBlackView)
        return
    }
    val context = LocalContext.current
    // Device checks run once and are remembered for the life of the pane.
    val legacyAmlogicDevice = remember { isLegacyAmlogicLikeDevice() }
    val s905FamilyDevice = remember { isS905FamilyDevice() }
    // Long-lived effects and the listener read these holders, so they call the newest lambdas
    // without restarting.
    val onPlayerChangedLatest = rememberUpdatedState(onPlayerReady)
    val onProgressLatest = rememberUpdatedState(onProgress)
    val onPlaybackStateChangedLatest = rememberUpdatedState(onPlaybackStateChanged)
    val onRenderedFirstFrameLatest = rememberUpdatedState(onRenderedFirstFrame)
    val onPlaybackSpeedSampleLatest = rememberUpdatedState(onPlaybackSpeedSample)
    val onPlaybackHealthyLatest = rememberUpdatedState(onPlayWhenReadyStart)
    val onPlaybackEndedLatest = rememberUpdatedState(onPlaybackEnded)
    val onErrorLatest = rememberUpdatedState(onTranscodeFallback)
    // Reset to false whenever the source or bridge URL changes, so each new source tries the
    // bridge again.
    val audioBridgeFailed = remember(url, audioBridgeUrl) { mutableStateOf(false) }
    // Once the failed flag is set, this turns false on the next composition. That restarts the
    // bridge effect and re-enables ExoPlayer's audio track.
    val shouldUseAudioBridge = !audioBridgeFailed.value &&
        shouldUseLegacyAudioBridge(preferSoftwareAudioRenderer, legacyAmlogicDevice, audioBridgeUrl, audioCodecHint)
    val textureHdrLayerCorrectionEnabled = preferTextureOutput && hdrSmpteAutoCorrection
    // Remembered without keys, so the byte count carries on across rebuilt players.
    val totalBytes = remember { AtomicLong(0L) }
    // Any change to these keys builds a new ExoPlayer. Subtitle choice and the bridge decision are
    // not keys; they are applied through track parameters instead.
    val runtime = remember(
        okHttpClient, url, mimeType, subtitleConfigs, shouldUseDirectAssRenderer, embeddedAssRenderType,
        preferSoftwareAudioRenderer, preferSoftwareVideoRenderer, audioCodecHint,
    ) {
        createExoRuntime(
            context, okHttpClient, shouldUseDirectAssRenderer, embeddedAssRenderType, preferSoftwareAudioRenderer,
            preferSoftwareVideoRenderer, audioCodecHint, legacyAmlogicDevice, s905FamilyDevice, totalBytes,
        )
    }
    val player = runtime.player
    // These flags are keyed on the runtime, so each new player starts with them cleared.
    val startupFailureReported = remember(runtime) { mutableStateOf(false) }
    val playbackEndedReported = remember(runtime) { mutableStateOf(false) }
    val renderedFirstFrame = remember(runtime) { mutableStateOf(false) }
    // The bridge state below is not keyed. It outlives runtimes and is owned by the bridge
    // effects.
    val boundPlayerView = remember { mutableStateOf<PlayerView?>(null) }
    val audioBridgeRuntime = remember { mutableStateOf<ExoAudioBridgeRuntime?>(null) }
    val audioBridgeStartedAtMs = remember { mutableStateOf<Long?>(null) }
    val audioBridgeSawPlaying = remember { mutableStateOf(false) }

    DisposableEffect(runtime) {
        // The listener captures the requested tracks and the bridge decision when the effect
        // starts. Later changes reach it only through a new runtime.
        val listener = ExoPlayerPaneListener(
            onErrorLatest, startupFailureReported, onPlaybackEndedLatest, player, onPlaybackStateChangedLatest,
            playbackEndedReported, onPlaybackHealthyLatest, onRenderedFirstFrameLatest, renderedFirstFrame,
            runtime.assHandler, runtime.trackSelector, requestedAudioTrack, hasSelectedSubtitle,
            RequestedTextTrackSpec(id = null, language = selectedSubtitleLanguage, label = null, mimeType = null),
            shouldUseAudioBridge,
        )
        val analyticsListener = ExoPlayerPaneAnalyticsListener(runtime.assHandler)
        player.addListener(listener)
        player.addAnalyticsListener(analyticsListener)
        runtime.assHandler.init(player)
        // When the bridge is used, ExoPlayer's audio track is disabled, so it renders video only
        // while libVLC plays the sound.
        runtime.trackSelector.parameters = runtime.trackSelector.parameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !hasSelectedSubtitle)
            .setPreferredTextLanguage(selectedSubtitleLanguage)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, shouldUseAudioBridge)
            .build()
        val toneMapping = GlEffects.configureToneMapping(
            shouldApplyExoToneMapEffects(
                hdrSmpteAutoCorrection, embeddedAssRenderType, legacyAmlogicDevice, s905FamilyDevice,
                textureHdrLayerCorrectionEnabled,
            ),
        )
        // ExoPlayer builds a video effect pipeline only when it is given effects.
        if (toneMapping.isNotEmpty()) player.setVideoEffects(toneMapping)
        // The media item is set after the listeners, parameters and effects are in place, and
        // prepare follows it.
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .setMimeType(mimeType)
                .setSubtitleConfigurations(subtitleConfigs)
                .build(),
        )
        player.prepare()
        player.playWhenReady = true
        AppLog.i("EXO", "prepare url=$url mime=${mimeType.orEmpty()} subtitles=${subtitleConfigs.size} audioBridge=$shouldUseAudioBridge")
        onPlayerChangedLatest.value.invoke(player)
        // The helper's return value becomes this effect's dispose action.
        ExoPlayerPaneDisposeEffect(
            onPlayerChangedLatest, player, listener, analyticsListener, this, legacyAmlogicDevice, boundPlayerView,
        )
    }

    // A failed audio bridge hands the audio back to ExoPlayer.
    LaunchedEffect(runtime, shouldUseAudioBridge) {
        // Runs whenever the bridge decision flips, including the fallback after a bridge failure.
        runtime.trackSelector.parameters = runtime.trackSelector.parameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, shouldUseAudioBridge)
            .build()
    }

    // Subtitle on/off and language follow the current selection.
    LaunchedEffect(runtime, hasSelectedSubtitle, selectedSubtitleLanguage) {
        runtime.trackSelector.parameters = runtime.trackSelector.parameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !hasSelectedSubtitle)
            .setPreferredTextLanguage(selectedSubtitleLanguage)
            .build()
    }

    // Keyed on Unit, so it is set up once. Its dispose tears down whatever bridge is left when the
    // pane leaves composition.
    DisposableEffect(Unit) {
        ExoPlayerPaneAudioDisposeEffect(this, audioBridgeRuntime, audioBridgeStartedAtMs, audioBridgeSawPlaying)
    }

    // Re-runs when the runtime or bridge decision changes. The previous run's stop action is
    // disposed first.
    DisposableEffect(runtime, shouldUseAudioBridge) {
        if (shouldUseAudioBridge) {
            runCatching {
                val bridge = createExoAudioBridgeRuntime(context)
                // The first Playing event marks the bridge as audible, which the startup fallback
                // check reads.
                bridge.mediaPlayer.setEventListener { event ->
                    if (event.type == MediaPlayer.Event.Playing) audioBridgeSawPlaying.value = true
                }
                val media = Media(bridge.libVlc, Uri.parse(audioBridgeUrl))
                bridge.mediaPlayer.media = media
                media.release()
                audioBridgeRuntime.value = bridge
                // The start time lets the polling loop judge how long the bridge has gone without
                // playing.
                audioBridgeStartedAtMs.value = SystemClock.elapsedRealtime()
                AppLog.i("EXO", "audioBridge started vlcDecodeMode=$vlcDecodeMode")
            }.onFailure {
                AppLog.w("EXO", "audioBridge 启动失败，回退 Exo 音频: ${it.message}")
                // Setting this flag turns shouldUseAudioBridge false on the next composition, and
                // ExoPlayer audio comes back.
                audioBridgeFailed.value = true
            }
        }
        ExoPlayerPaneAudioStopEffect(this, audioBridgeRuntime, audioBridgeStartedAtMs, audioBridgeSawPlaying)
    }

    // Progress, speed samples and the audio bridge's sync, twice a second.
    LaunchedEffect(runtime) {
        // The sync bookkeeping lives across loop turns and is reset whenever the runtime changes.
        val speedSampler = PlaybackSpeedSampler()
        var lastForcedSyncAtMs = 0L
        // Long.MIN_VALUE marks that no forced seek has happened yet.
        var lastForcedSyncTargetMs = Long.MIN_VALUE
        var bridgeStoppedAtMs: Long? = null
        while (isActive) {
            val nowMs = SystemClock.elapsedRealtime()
            val positionMs = player.currentPosition.coerceAtLeast(0L)
            // An unknown duration (C.TIME_UNSET) is reported as 0.
            val durationMs = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
            onProgressLatest.value.invoke(positionMs, durationMs, player.bufferedPosition, player.isPlaying)
            onPlaybackSpeedSampleLatest.value.invoke(speedSampler.sample(totalBytes.get(), nowMs))
            val bridge = audioBridgeRuntime.value
            if (bridge != null) {
                val keepPlaying = shouldKeepAudioBridgePlaying(player.playWhenReady, player.playbackState)
                val bridgePlaying = runCatching { bridge.mediaPlayer.isPlaying }.getOrDefault(false)
                // Holds the first tick the bridge was seen not playing and is cleared once it
                // plays again. A stop seen at 10000 ms stays 10000 until then.
                bridgeStoppedAtMs = if (bridgePlaying) null else bridgeStoppedAtMs ?: nowMs
                // The bridge follows ExoPlayer: it plays while ExoPlayer should be playing and
                // pauses otherwise.
                if (keepPlaying && !bridgePlaying) runCatching { bridge.mediaPlayer.play() }
                if (!keepPlaying && bridgePlaying) runCatching { bridge.mediaPlayer.pause() }
                // If reading the bridge time fails, 0 is used for this tick.
                val bridgePositionMs = runCatching { bridge.mediaPlayer.time }.getOrDefault(0L)
                // The last forced seek's time and target are passed in so the check can weigh this
                // sync against the previous one.
                if (keepPlaying && shouldResyncAudioBridge(
                        positionMs, bridgePositionMs, player.playbackState, nowMs, lastForcedSyncAtMs, lastForcedSyncTargetMs,
                    )
                ) {
                    runCatching { bridge.mediaPlayer.time = positionMs }
                    lastForcedSyncAtMs = nowMs
                    lastForcedSyncTargetMs = positionMs
                }
                // A bridge silent at startup, or one that stopped after playing, trips the
                // fallback flag.
                if (shouldFallbackFromAudioBridgeStartup(
                        keepPlaying, bridgePlaying, audioBridgeSawPlaying.value, audioBridgeStartedAtMs.value, nowMs, positionMs,
                    ) || shouldFallbackFromAudioBridgeRuntimeLoss(
                        keepPlaying, bridgePlaying, audioBridgeSawPlaying.value, bridgeStoppedAtMs, nowMs,
                    )
                ) {
                    AppLog.w("EXO", "audioBridge 无声，回退 Exo 音频 pos=$positionMs")
                    audioBridgeFailed.value = true
                }
            }
            delay(500L)
        }
    }

    // The factory builds one view. update rebinds the current player on every recomposition, so a
    // rebuilt runtime reuses the same view. The bound view is recorded for the dispose helper.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The built-in controls are off, and the screen stays on while the view is shown.
                useController = false
                keepScreenOn = true
                setShutterBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        modifier = modifier,
        update = { view ->
            view.player = player
            boundPlayerView.value = view
            view.subtitleView?.visibility = if (showNativeSubtitles) View.VISIBLE else View.GONE
            applyHdrSmpte2084And2086Correction(view, textureHdrLayerCorrectionEnabled)
        },
    )
}
