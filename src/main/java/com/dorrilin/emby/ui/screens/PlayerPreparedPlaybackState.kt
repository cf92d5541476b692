/*
 * Turns a PlaybackPayload into one snapshot of everything the player needs to start: the media
 * source, its audio and subtitle tracks, the render policy, the stream plan and the subtitle
 * routing for ExoPlayer or VLC. Selection is hoisted to the caller. Effects push default source
 * and track indices out through the change callbacks, while the effective indices below already
 * use those defaults, so the first frame does not wait. Subtitle files are downloaded and parsed
 * in effects that write into local state, which triggers recomposition and a fresh snapshot. The
 * MP4 fallback flag is local state: enableExoMp4Fallback sets it, and that rebuilds the stream
 * plan.
 */
package com.dorrilin.emby.ui.screens

import androidx.media3.common.MediaItem
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import io.github.peerless2012.ass.media.type.AssRenderType
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.isLegacyAmlogicLikeDevice
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * 「准备阶段」得到的播放快照：媒体源、音轨/字幕轨的选择、渲染策略与 HDR 校正，
 * 以及 Exo / VLC 两条路径各自的字幕路由结果和 MP4 回退开关。
 */
internal data class PlayerPreparedPlaybackState(
    val titleText: String?,
    val mediaSource: MediaSourceInfo,
    val subtitleStreams: List<MediaStream>,
    val audioStreams: List<MediaStream>,
    val selectedAudioStream: MediaStream?,
    val selectedAudioCodec: String,
    val renderPolicy: VideoRenderPolicy,
    val hdrSmpteAutoCorrection: Boolean,
    val streamPlan: PlayerStreamPlan,
    val exoCanFallbackToMp4: Boolean,
    val exoUseMp4Fallback: Boolean,
    val subtitlePlan: PlayerSubtitleRoutingPlan,
    val vlcSubtitleUrl: String?,
    val vlcSubtitleReady: Boolean,
    val exoSubtitleConfigs: List<MediaItem.SubtitleConfiguration>,
    val exoDirectAssFilePath: String?,
    val vlcDirectAssFilePath: String?,
    val subtitleCues: List<SubtitleCue>,
    val selectedSubtitleIsBitmap: Boolean,
    val selectedSubtitleIsEmbeddedAss: Boolean,
    val exoShowNativeSubtitleView: Boolean,
    val exoAssRenderType: AssRenderType,
    val enableExoMp4Fallback: () -> Unit
)

/**
 * Returns null only when the payload has no media sources at all. Otherwise it returns a new
 * snapshot on every recomposition, so callers should read fields from the latest result rather
 * than keeping an old one.
 */
@Composable
internal fun rememberPreparedPlaybackState(
    context: Context,
    okHttp: OkHttpClient,
    payload: PlaybackPayload,
    engine: PlayerEngine,
    requestedMediaSourceId: String?,
    preference: SeriesPlaybackPreference?,
    selectedMediaSourceId: String?,
    onSelectedMediaSourceIdChange: (String) -> Unit,
    selectedSubtitleIndex: Int?,
    onSelectedSubtitleStreamIndexChange: (Int?) -> Unit,
    subtitleSelectionInitialized: Boolean,
    selectedAudioIndex: Int?,
    onSelectedAudioStreamIndexChange: (Int?) -> Unit,
    audioSelectionInitialized: Boolean,
    subtitleLanguage: String?,
    exoAudioPreferSoftware: Boolean,
    legacyHdrPipelineDevice: Boolean,
    onRequestedWindowColorModeChange: (Int) -> Unit,
    onMediaSourceActivated: () -> Unit
): PlayerPreparedPlaybackState? {
    val remoteMediaTitle = remember(payload.seriesName, payload.itemName) {
        buildRemoteMediaTitle(payload.seriesName, payload.itemName)
    }

    val sourceSelection = chooseSeriesMediaSourceSelection(
        mediaSources = payload.mediaSources,
        preferredMediaSourceId = requestedMediaSourceId,
        rememberedPreference = preference?.mediaSource,
        context = context
    )

    // Assigns a default only when the caller's selectedMediaSourceId is null or no longer present
    // in payload.mediaSources. The remembered or requested choice wins, then
    // chooseDefaultMediaSourceId. If both give null, nothing is written and the fallback chain
    // below still picks a source.
    LaunchedEffect(payload.mediaSources, requestedMediaSourceId, preference?.mediaSource, selectedMediaSourceId) {
        if (selectedMediaSourceId != null && payload.mediaSources.any { it.id == selectedMediaSourceId }) return@LaunchedEffect
        val defaultMediaSourceId = sourceSelection?.mediaSourceId
            ?: chooseDefaultMediaSourceId(payload.mediaSources, context)
        val sourceId = defaultMediaSourceId ?: return@LaunchedEffect
        onSelectedMediaSourceIdChange(sourceId)
        AppLog.i("Player", "source-default: source=${sourceId} reason=${sourceSelection?.reason.orEmpty()}")
    }

    // Fallback chain for the current frame. For example, a stale id "old" with sourceSelection
    // pointing to "b" resolves to source "b". If neither matches, the first source is used, so
    // this is null only for an empty list.
    val selectedMs = payload.mediaSources.firstOrNull { it.id == selectedMediaSourceId }
        ?: payload.mediaSources.firstOrNull { it.id == sourceSelection?.mediaSourceId }
        ?: payload.mediaSources.firstOrNull()
    // Returning here skips every remember and effect below, so nothing track-related runs until a
    // source exists.
    if (selectedMs == null) return null

    // Fires once per distinct source id, including the first one, so the caller can reset
    // per-source state.
    LaunchedEffect(selectedMs.id) {
        onMediaSourceActivated()
    }

    val subtitleStreams = remember(selectedMs.id) {
        subtitleStreamsFor(selectedMs)
    }
    val audioStreams = remember(selectedMs.id) {
        audioStreamsFor(selectedMs)
    }

    // The bootstrap choices come from the remembered series preference and the preferred language.
    // They are only consulted while the matching "initialized" flag is false.
    val subtitleBootstrapSelection = remember(selectedMs.id, subtitleStreams, subtitleLanguage, preference?.subtitle) {
        chooseSeriesSubtitleSelection(
            subtitleStreams = subtitleStreams,
            rememberedPreference = preference?.subtitle,
            preferredLanguage = subtitleLanguage
        )
    }
    val audioBootstrapSelection = remember(selectedMs.id, audioStreams, preference?.audio, legacyHdrPipelineDevice) {
        chooseSeriesAudioSelection(
            audioStreams = audioStreams,
            rememberedPreference = preference?.audio,
            preferLegacySafeAudio = legacyHdrPipelineDevice
        )
    }

    // Before initialization the bootstrap index is used, and afterwards the caller's index is
    // used. Either one is checked by resolveExistingTrackIndex against the current stream list, so
    // an index from another source does not leak through.
    val effectiveAudioIndex = remember(selectedMs.id, audioStreams, selectedAudioIndex, audioSelectionInitialized, audioBootstrapSelection) {
        resolveExistingTrackIndex(
            audioStreams,
            if (audioSelectionInitialized) selectedAudioIndex else audioBootstrapSelection?.index
        )
    }

    val effectiveSubtitleIndex = remember(selectedMs.id, subtitleStreams, selectedSubtitleIndex, subtitleSelectionInitialized, subtitleBootstrapSelection) {
        resolveExistingTrackIndex(
            subtitleStreams,
            if (subtitleSelectionInitialized) selectedSubtitleIndex else subtitleBootstrapSelection?.index
        )
    }

    // Publishes the bootstrap subtitle index while selection is uninitialized. Because
    // selectedSubtitleIndex is a key, this re-runs after each change until the caller reports the
    // selection as initialized. A null bootstrap writes nothing.
    LaunchedEffect(selectedMs.id, subtitleStreams, subtitleLanguage, preference?.subtitle, subtitleSelectionInitialized, selectedSubtitleIndex) {
        if (subtitleSelectionInitialized) return@LaunchedEffect
        val bootstrap = subtitleBootstrapSelection ?: return@LaunchedEffect
        onSelectedSubtitleStreamIndexChange(bootstrap.index)
        AppLog.i("Player", "subtitle-default: index=${bootstrap.index} reason=${bootstrap.reason}")
    }
    // Audio counterpart of the effect above, with the same rule: it writes only while
    // audioSelectionInitialized is false and a bootstrap exists.
    LaunchedEffect(selectedMs.id, audioStreams, preference?.audio, audioSelectionInitialized, selectedAudioIndex) {
        if (audioSelectionInitialized) return@LaunchedEffect
        val bootstrap = audioBootstrapSelection ?: return@LaunchedEffect
        onSelectedAudioStreamIndexChange(bootstrap.index)
        AppLog.i("Player", "audio-default: index=${bootstrap.index} reason=${bootstrap.reason}")
    }

    val selectedVideo = remember(selectedMs.id) {
        videoStreamFor(selectedMs)
    }
    // The context is a key because display HDR support is read through it, so a new context
    // re-evaluates the policy.
    val renderPolicy = remember(selectedMs.id, selectedVideo, context) {
        resolveVideoRenderPolicy(context, selectedVideo)
    }
    val hdrSmpteAutoCorrection = remember(selectedMs.id, renderPolicy) {
        shouldEnableHdrSmpteCorrection(renderPolicy)
    }

    // Requests an HDR window color mode only when the policy asks for it, and otherwise resets to
    // default. The effect re-runs on a source, policy or engine change. Both SMPTE fix fields in
    // the log line print the same single flag.
    LaunchedEffect(selectedMs.id, renderPolicy, engine) {
        onRequestedWindowColorModeChange(
            if (renderPolicy.requestHdrWindowMode) {
                android.content.pm.ActivityInfo.COLOR_MODE_HDR
            } else {
                android.content.pm.ActivityInfo.COLOR_MODE_DEFAULT
            }
        )
        AppLog.i(
            "Player",
            "render-policy source=${selectedMs.id} range=${renderPolicy.sourceRange.label} display=${renderPolicy.displaySupport.label()} " +
                "assumeSdrSink=${renderPolicy.assumeSdrSink} forceSdrMap=${renderPolicy.forceSdrToneMap} " +
                "smpte2084Fix=${hdrSmpteAutoCorrection} smpte2086Fix=${hdrSmpteAutoCorrection} " +
                "exoTexture=${renderPolicy.exoPreferTextureOutput} vlcTexture=${renderPolicy.vlcPreferTextureOutput} " +
                "windowColorMode=${if (renderPolicy.requestHdrWindowMode) "HDR" else "DEFAULT"}"
        )
    }

    LaunchedEffect(selectedMs.id, effectiveAudioIndex) {
        val idx = effectiveAudioIndex?.toString() ?: "default"
        AppLog.i("Player", "stream-audio: source=${selectedMs.id} audioIndex=$idx")
    }

    // Has no keys, so the device check runs once for the lifetime of this composition.
    val legacyAmlogicLikeDevice = remember { isLegacyAmlogicLikeDevice() }
    // Keyed on source and track indices, so switching any of them recreates the state as false. An
    // MP4 fallback granted for one track combination never carries over to another.
    val useMp4Fallback = remember(selectedMs.id, effectiveAudioIndex, effectiveSubtitleIndex) {
        mutableStateOf(false)
    }
    val selectedAudioStream = remember(selectedMs.id, audioStreams, effectiveAudioIndex) {
        resolveSelectedAudioStream(audioStreams, effectiveAudioIndex)
    }
    // A null codec becomes an empty string. Locale.US keeps lowercasing stable regardless of the
    // device locale.
    val selectedAudioCodec = selectedAudioStream?.codec.orEmpty().lowercase(Locale.US)
    // useMp4Fallback.value is a key, so calling enableExoMp4Fallback rebuilds the plan with the
    // fallback route. Every connection detail of the payload is also a key, so changing the server
    // or session re-plans the stream.
    val playbackPlan = remember(
        selectedMs.id,
        payload.baseUrl,
        payload.overrideIp,
        payload.itemId,
        payload.playSessionId,
        payload.deviceId,
        payload.apiKey,
        subtitleStreams,
        audioStreams,
        effectiveAudioIndex,
        effectiveSubtitleIndex,
        selectedAudioCodec,
        renderPolicy,
        useMp4Fallback.value,
        exoAudioPreferSoftware,
        legacyHdrPipelineDevice
    ) {
        buildPlayerStreamPlan(
            payload = payload,
            mediaSource = selectedMs,
            subtitleStreams = subtitleStreams,
            audioStreams = audioStreams,
            selectedAudioStreamIndex = effectiveAudioIndex,
            selectedSubtitleStreamIndex = effectiveSubtitleIndex,
            selectedAudioCodec = selectedAudioCodec,
            renderPolicy = renderPolicy,
            exoUseMp4Fallback = useMp4Fallback.value,
            exoAudioPreferSoftware = exoAudioPreferSoftware,
            legacyHdrPipelineDevice = legacyHdrPipelineDevice
        )
    }
    val exoCanFallbackToMp4 = playbackPlan.exoCanFallbackToMp4
    val ext = playbackPlan.exoExt
    val exoEnableAudioSoftBridge = playbackPlan.exoEnableAudioSoftBridge

    // Logs only. It re-runs whenever the Exo route inputs change, including the flip to
    // fallback-mp4.
    LaunchedEffect(selectedMs.id, ext, exoCanFallbackToMp4, useMp4Fallback.value, exoEnableAudioSoftBridge, selectedAudioCodec) {
        AppLog.i(
            "Player",
            "exo-route: source=${selectedMs.id} route=${if (useMp4Fallback.value) "fallback-mp4" else "source"} ext=$ext " +
                "canFallbackMp4=$exoCanFallbackToMp4 audioCodec=$selectedAudioCodec audioSoftBridge=$exoEnableAudioSoftBridge"
        )
    }
    // Keyed only on the source id, so the track list is logged once per source even if the
    // selection changes.
    LaunchedEffect(selectedMs.id) {
        for (s in subtitleStreams) {
            AppLog.i(
                "Player",
                "Subtitle: idx=${s.index} codec=${s.codec.orEmpty()} forced=${s.isForced} external=${s.isExternal} lang=${s.language.orEmpty()} title=${s.displayTitle.orEmpty()}"
            )
        }
    }

    // Holds the downloaded subtitle file. Changing the source or engine recreates it as null, so a
    // file from another source is never reused.
    val subtitlePayload = remember(selectedMs.id, engine) { mutableStateOf<LoadedSubtitle?>(null) }
    val selectedSubtitleStream = remember(selectedMs.id, subtitleStreams, effectiveSubtitleIndex) {
        resolveSelectedSubtitleStream(subtitleStreams, effectiveSubtitleIndex)
    }
    val exoAssRenderType = remember(engine, selectedSubtitleStream) {
        resolveExoAssRenderType(engine, selectedSubtitleStream)
    }
    // Depends on playbackPlan.vlcHostOverride, so the routing is rebuilt whenever the stream plan
    // picks a different VLC host.
    val subtitleRoutingPlan = remember(
        selectedMs.id,
        payload.baseUrl,
        payload.itemId,
        payload.apiKey,
        subtitleStreams,
        effectiveSubtitleIndex,
        playbackPlan.vlcHostOverride,
        engine,
        exoAssRenderType
    ) {
        buildPlayerSubtitleRoutingPlan(
            payload = payload,
            mediaSource = selectedMs,
            subtitleStreams = subtitleStreams,
            selectedSubtitleStreamIndex = effectiveSubtitleIndex,
            vlcHostOverride = playbackPlan.vlcHostOverride,
            engine = engine,
            exoAssRenderType = exoAssRenderType
        )
    }
    val isAss = subtitleRoutingPlan.isAss
    val isExternalAss = subtitleRoutingPlan.isExternalAss
    val isEmbeddedAss = subtitleRoutingPlan.isEmbeddedAss
    val selectedSubtitleStreamPlan = subtitleRoutingPlan.selectedStream
    // Reads subtitleRoutingPlan.selectedStream directly. selectedSubtitleStreamPlan is the same
    // value, used only as the key.
    val shouldPrepareLocalSubtitleForVlc = remember(engine, effectiveSubtitleIndex, selectedSubtitleStreamPlan) {
        shouldPrepareVlcSubtitleLocally(
            engine = engine,
            selectedSubtitleStreamIndex = effectiveSubtitleIndex,
            selectedSubtitleStream = subtitleRoutingPlan.selectedStream,
            legacyAmlogicDevice = legacyAmlogicLikeDevice
        )
    }
    // Starts as true for engines other than VLC, since only VLC ever waits on local preparation.
    val vlcSubtitlePreparationComplete = remember(selectedMs.id, engine) {
        mutableStateOf(engine != PlayerEngine.VLC)
    }

    LaunchedEffect(
        selectedMs.id,
        effectiveSubtitleIndex,
        engine,
        okHttp,
        subtitleRoutingPlan.selectedSubtitleUrlSrt,
        subtitleRoutingPlan.selectedSubtitleUrlVtt,
        subtitleRoutingPlan.selectedSubtitleUrlAss,
        subtitleRoutingPlan.selectedSubtitleUrlSup,
        shouldPrepareLocalSubtitleForVlc
    ) {
        // The subtitle is cached locally only when ExoPlayer needs a text or direct ASS file,
        // or when VLC should load a locally prepared copy.
        if (!((engine == PlayerEngine.EXO && (subtitleRoutingPlan.shouldDownloadTextSubtitleForExo || subtitleRoutingPlan.exoUseDirectAssRenderer)) || shouldPrepareLocalSubtitleForVlc)) {
            // Neither engine needs a local copy, so stale data is cleared. VLC is marked not ready
            // only if VLC is the engine, which matches the initial value above.
            subtitlePayload.value = null
            vlcSubtitlePreparationComplete.value = engine != PlayerEngine.VLC
            return@LaunchedEffect
        }
        // Cleared before downloading, so the previous track's file is not shown during the
        // request.
        subtitlePayload.value = null
        if (shouldPrepareLocalSubtitleForVlc) {
            vlcSubtitlePreparationComplete.value = false
        }
        val subIdx = effectiveSubtitleIndex ?: return@LaunchedEffect
        // The cache key combines item, source and stream index, for example "42_srcA_3", so each
        // track gets its own cached file.
        val subKey = "${payload.itemId}_${selectedMs.id}_$subIdx"
        subtitlePayload.value = downloadSubtitleToCache(
            context = context,
            okHttp = okHttp,
            cacheKey = subKey,
            srtUrl = subtitleRoutingPlan.selectedSubtitleUrlSrt,
            vttUrl = subtitleRoutingPlan.selectedSubtitleUrlVtt,
            assUrl = subtitleRoutingPlan.selectedSubtitleUrlAss,
            supUrl = subtitleRoutingPlan.selectedSubtitleUrlSup
        )
        // Set to true even when the download failed. VLC then stops waiting and falls back to the
        // remote URL, as shown in the snapshot below.
        if (shouldPrepareLocalSubtitleForVlc) {
            vlcSubtitlePreparationComplete.value = true
        }
        if (subtitlePayload.value == null) {
            AppLog.w("Player", "字幕下载失败: idx=$subIdx")
        } else {
            AppLog.i("Player", "字幕已缓存: idx=$subIdx mime=${subtitlePayload.value?.mimeType.orEmpty()}")
        }
    }

    LaunchedEffect(
        selectedMs.id,
        engine,
        effectiveSubtitleIndex,
        isEmbeddedAss,
        isExternalAss,
        ext,
        exoAssRenderType
    ) {
        if (engine == PlayerEngine.EXO && effectiveSubtitleIndex != null && isAss) {
            val mode = if (isEmbeddedAss) "embedded-libass" else "external-libass"
            AppLog.i(
                "Player",
                "exo-ass mode=$mode streamContainer=${ext} renderType=${exoAssRenderType}"
            )
        }
    }

    // Cues are kept only for ExoPlayer when it is not using the direct ASS renderer. Every other
    // path leaves this list empty.
    val subtitleCues = remember(selectedMs.id, engine) { mutableStateOf<List<SubtitleCue>>(emptyList()) }
    LaunchedEffect(selectedMs.id, subtitlePayload.value?.filePath, subtitlePayload.value?.mimeType, engine) {
        if (engine != PlayerEngine.EXO) {
            subtitleCues.value = emptyList()
            return@LaunchedEffect
        }
        if (subtitleRoutingPlan.exoUseDirectAssRenderer) {
            subtitleCues.value = emptyList()
            return@LaunchedEffect
        }
        val payloadRef = subtitlePayload.value
        // Cleared before parsing, so old cues do not appear while the new file is parsed off the
        // main thread.
        subtitleCues.value = emptyList()
        if (payloadRef == null) return@LaunchedEffect
        // Parsing runs on the IO dispatcher. Any exception becomes an empty cue list instead of
        // ending the effect.
        val parsed = withContext(Dispatchers.IO) {
            runCatching {
                parseSubtitleFile(
                    filePath = payloadRef.filePath,
                    mimeType = payloadRef.mimeType
                )
            }.getOrDefault(emptyList())
        }
        subtitleCues.value = parsed
        AppLog.i("Player", "字幕解析: cues=${parsed.size} mime=${payloadRef.mimeType} file=${File(payloadRef.filePath).name}")
    }

    LaunchedEffect(selectedMs.id, effectiveSubtitleIndex, engine) {
        val engineName = if (engine == PlayerEngine.VLC) "VLC" else "EXO"
        // A missing subtitle index is logged as 0.
        AppLog.i("Player", "开始播放: engine=$engineName(直连) source=${selectedMs.id} subtitle=${effectiveSubtitleIndex ?: 0}")
    }

    // The direct ASS path is set only for ExoPlayer using the direct renderer, and only after the
    // download has finished.
    val exoDirectAssSubtitleFilePath = if (engine == PlayerEngine.EXO && subtitleRoutingPlan.exoUseDirectAssRenderer) {
        subtitlePayload.value?.filePath
    } else {
        null
    }
    // The VLC path needs a locally prepared external ASS file. Otherwise VLC uses vlcSubtitleUrl
    // instead.
    val vlcExternalAssSubtitleFilePath = if (engine == PlayerEngine.VLC && subtitleRoutingPlan.isExternalAss && shouldPrepareLocalSubtitleForVlc) {
        subtitlePayload.value?.filePath
    } else {
        null
    }

    val isBitmapSubtitle = subtitleRoutingPlan.isBitmap
    val exoShowNativeSubtitleViewForEmbeddedBitmap = subtitleRoutingPlan.exoShowNativeSubtitleView

    // Keyed on the state object, so the lambda keeps the same identity across recompositions until
    // the source or track indices change.
    val onMp4FallbackRequested = remember(useMp4Fallback) {
        { useMp4Fallback.value = true }
    }
    // Converted only when the routing plan produces a new spec list.
    val exoSubtitleSpecs = remember(subtitleRoutingPlan.exoSubtitleSpecs) {
        subtitleRoutingPlan.exoSubtitleSpecs.map { spec -> spec.toMediaItemSubtitleConfiguration() }
    }

    return PlayerPreparedPlaybackState(
        titleText = remoteMediaTitle,
        mediaSource = selectedMs,
        subtitleStreams = subtitleStreams,
        audioStreams = audioStreams,
        selectedAudioStream = selectedAudioStream,
        selectedAudioCodec = selectedAudioCodec,
        renderPolicy = renderPolicy,
        hdrSmpteAutoCorrection = hdrSmpteAutoCorrection,
        streamPlan = playbackPlan,
        exoCanFallbackToMp4 = exoCanFallbackToMp4,
        exoUseMp4Fallback = useMp4Fallback.value,
        subtitlePlan = subtitleRoutingPlan,
        vlcSubtitleUrl = if (shouldPrepareLocalSubtitleForVlc) {
            // For local preparation, a nonblank downloaded path wins. If there is no path, the
            // remote URL is used only once preparation is complete, and it stays null before that.
            // For example, during a pending download the value is null, and after a failed
            // download it becomes the remote URL.
            subtitlePayload.value?.filePath?.takeIf { it.isNotBlank() }
                ?: if (vlcSubtitlePreparationComplete.value) subtitleRoutingPlan.vlcSubtitleUrl else null
        } else {
            subtitleRoutingPlan.vlcSubtitleUrl
        },
        vlcSubtitleReady = !shouldPrepareLocalSubtitleForVlc || vlcSubtitlePreparationComplete.value,
        exoSubtitleConfigs = exoSubtitleSpecs,
        exoDirectAssFilePath = exoDirectAssSubtitleFilePath,
        vlcDirectAssFilePath = vlcExternalAssSubtitleFilePath,
        subtitleCues = subtitleCues.value,
        selectedSubtitleIsBitmap = isBitmapSubtitle,
        selectedSubtitleIsEmbeddedAss = isEmbeddedAss,
        exoShowNativeSubtitleView = exoShowNativeSubtitleViewForEmbeddedBitmap,
        exoAssRenderType = exoAssRenderType,
        enableExoMp4Fallback = onMp4FallbackRequested
    )
}
