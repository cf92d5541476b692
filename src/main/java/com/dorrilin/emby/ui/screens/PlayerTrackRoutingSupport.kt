/*
 * Turns Emby media-source metadata and the user's track choices into playback plans for two
 * engines, Exo and VLC. The stream filters produce sorted subtitle and audio lists. The resolvers
 * check a requested index against those lists and apply fallbacks. buildPlayerStreamPlan derives
 * the container, MIME hint and stream URLs. buildPlayerSubtitleRoutingPlan classifies the selected
 * subtitle codec and picks the sidecar URLs and ExternalSubtitleSpec entries each engine receives;
 * both builders re-validate indices themselves, so callers may pass raw selections.
 */
package com.dorrilin.emby.ui.screens

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import com.dorrilin.emby.emby.EmbySubtitles
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.player.PlayerEngine
import io.github.peerless2012.ass.media.type.AssRenderType
import java.util.Locale

/**
 * Keeps only streams whose type is Subtitle in any letter case and that carry an index, in
 * ascending index order; the index is what every later lookup and URL relies on, so index-less
 * streams are dropped here.
 */
internal fun subtitleStreamsFor(mediaSource: MediaSourceInfo): List<MediaStream> =
    mediaSource.mediaStreams.filter { it.type.equals("Subtitle", ignoreCase = true) }
        .filter { it.index != null }
        .sortedBy { it.index ?: Int.MAX_VALUE }

internal fun audioStreamsFor(mediaSource: MediaSourceInfo): List<MediaStream> =
    mediaSource.mediaStreams.filter { it.type.equals("Audio", ignoreCase = true) }
        .filter { it.index != null }
        .sortedBy { it.index ?: Int.MAX_VALUE }

/**
 * Returns the first video stream in source order, unsorted, or null when the source has none.
 */
internal fun videoStreamFor(mediaSource: MediaSourceInfo): MediaStream? =
    mediaSource.mediaStreams.firstOrNull { it.type.equals("Video", ignoreCase = true) }

/**
 * Passes the selection through only if some stream has that exact index; for streams indexed 2 and
 * 3, a selection of 5 or null yields null, while a selection of 3 yields 3.
 */
internal fun resolveExistingTrackIndex(streams: List<MediaStream>, selectedTrackIndex: Int?): Int? =
    selectedTrackIndex?.takeIf { selected -> streams.any { it.index == selected } }

/**
 * Falls back in order: the validated selection, then the first stream flagged default, then the
 * first stream overall, so the result is null only when the list is empty.
 */
internal fun resolveSelectedAudioStream(
    audioStreams: List<MediaStream>,
    selectedAudioStreamIndex: Int?
): MediaStream? {
    return resolveExistingTrackIndex(audioStreams, selectedAudioStreamIndex)
        ?.let { selectedIndex -> audioStreams.firstOrNull { it.index == selectedIndex } }
        ?: audioStreams.firstOrNull { it.isDefault == true }
        ?: audioStreams.firstOrNull()
}

/**
 * Unlike the audio resolver, there is no default fallback here: null means no subtitle is
 * selected, and the routing flags downstream treat it as off.
 */
internal fun resolveSelectedSubtitleStream(
    subtitleStreams: List<MediaStream>,
    selectedSubtitleStreamIndex: Int?
): MediaStream? =
    resolveExistingTrackIndex(subtitleStreams, selectedSubtitleStreamIndex)
        ?.let { selectedIndex -> subtitleStreams.firstOrNull { it.index == selectedIndex } }

/**
 * Only Exo with an embedded ASS or SSA track gets the OpenGL renderer. Any other engine returns
 * LEGACY. So does a missing stream, whose codec becomes the empty string, another codec, or an
 * external ASS file.
 */
internal fun resolveExoAssRenderType(
    engine: PlayerEngine,
    selectedSubtitleStream: MediaStream?
): AssRenderType {
    if (engine != PlayerEngine.EXO) return AssRenderType.LEGACY
    val codec = selectedSubtitleStream?.codec?.lowercase(Locale.US).orEmpty()
    val isEmbeddedAss = codec == "ass" || codec == "ssa"
    return when {
        !isEmbeddedAss -> AssRenderType.LEGACY
        selectedSubtitleStream?.isExternal == true -> AssRenderType.LEGACY
        else -> AssRenderType.OPEN_GL
    }
}

/**
 * True only when all of these hold: the engine is VLC, an index and a resolved stream are both
 * present, the device is flagged legacy Amlogic, and the stream is external.
 */
internal fun shouldPrepareVlcSubtitleLocally(
    engine: PlayerEngine,
    selectedSubtitleStreamIndex: Int?,
    selectedSubtitleStream: MediaStream?,
    legacyAmlogicDevice: Boolean
): Boolean = engine == PlayerEngine.VLC &&
    selectedSubtitleStreamIndex != null &&
    selectedSubtitleStream != null &&
    legacyAmlogicDevice &&
    selectedSubtitleStream.isExternal == true

/**
 * Priority is preferred language, then forced, then default, each taking the first match in list
 * order; returns null for an empty list or when nothing matches.
 */
internal fun chooseDefaultSubtitleTrack(
    subtitleStreams: List<MediaStream>,
    preferredLanguage: String?
): TrackSelectionDecision? {
    if (subtitleStreams.isEmpty()) return null

    val normalizedPreferredLanguage = normalizeSubtitleLanguageCode(preferredLanguage)
    val preferredLanguageIndex = normalizedPreferredLanguage?.let { language ->
        subtitleStreams.firstOrNull { subtitleLanguageMatches(it.language, language) }?.index
    }
    val forcedIndex = subtitleStreams.firstOrNull { it.isForced == true }?.index
    val defaultIndex = subtitleStreams.firstOrNull { it.isDefault == true }?.index

    val selectedIndex = preferredLanguageIndex ?: forcedIndex ?: defaultIndex ?: return null
    // The reason is found by comparing the winner with each candidate in priority order, so a
    // stream that is both the language match and forced reports preferred-language. Example:
    // streams 3 (default) and 4 (forced) with a preference matching neither gives selectedIndex 4
    // and reason forced.
    val reason = when (selectedIndex) {
        preferredLanguageIndex -> "preferred-language"
        forcedIndex -> "forced"
        else -> "default"
    }
    return TrackSelectionDecision(index = selectedIndex, reason = reason)
}

/**
 * Makes a choice only when the legacy-safe preference is on; otherwise, or for an empty list,
 * returns null.
 */
internal fun chooseDefaultAudioTrack(
    audioStreams: List<MediaStream>,
    preferLegacySafeAudio: Boolean
): TrackSelectionDecision? {
    if (audioStreams.isEmpty() || !preferLegacySafeAudio) return null

    // The first stream passing isLegacyPreferredAudioStream wins, then the first default-flagged
    // stream; if neither exists, no decision is returned.
    val preferredIndex = audioStreams.firstOrNull(::isLegacyPreferredAudioStream)?.index
        ?: audioStreams.firstOrNull { it.isDefault == true }?.index
        ?: return null

    return TrackSelectionDecision(
        index = preferredIndex,
        reason = "legacy-prefer-safe-audio"
    )
}

/**
 * Builds the URLs and hints for both engines from one set of inputs. Exo gets a possibly remuxed
 * container, the validated audio index and, for embedded bitmap subtitles, a burn-in index. VLC
 * always gets the source container with no track indices, plus one fallback URL with no extension.
 */
internal fun buildPlayerStreamPlan(
    payload: PlaybackPayload,
    mediaSource: MediaSourceInfo,
    subtitleStreams: List<MediaStream>,
    audioStreams: List<MediaStream>,
    selectedAudioStreamIndex: Int?,
    selectedSubtitleStreamIndex: Int?,
    selectedAudioCodec: String,
    renderPolicy: VideoRenderPolicy,
    exoUseMp4Fallback: Boolean,
    exoAudioPreferSoftware: Boolean,
    legacyHdrPipelineDevice: Boolean
): PlayerStreamPlan {
    // Lowercases the container and treats null or blank as mkv; for example, MKV becomes mkv and
    // an empty string becomes mkv.
    val requestedContainer = mediaSource.container?.lowercase(Locale.US)?.ifBlank { null } ?: "mkv"
    val validatedAudioStreamIndex = resolveExistingTrackIndex(audioStreams, selectedAudioStreamIndex)
    val validatedSubtitleStreamIndex = resolveExistingTrackIndex(subtitleStreams, selectedSubtitleStreamIndex)
    // Scans every subtitle stream, not just the selected one, so a single embedded ASS or SSA
    // track anywhere blocks the MP4 fallback below.
    val hasEmbeddedAssSubtitle = subtitleStreams.any { subtitle ->
        val codec = subtitle.codec?.lowercase(Locale.US)
        (codec == "ass" || codec == "ssa") && subtitle.isExternal != true
    }
    val selectedAudioStream = resolveSelectedAudioStream(audioStreams, validatedAudioStreamIndex)
    // A stream resolves whenever the audio list is non-empty, and then the stream check decides.
    // Only with no audio streams does the codec string matter, matched as a case-insensitive
    // substring, so DTS-HD MA matches through dts.
    val selectedAudioNeedsMp4Remux = if (selectedAudioStream != null) {
        isLegacyAudioBridgeStream(selectedAudioStream)
    } else {
        listOf("truehd", "mlp", "dts", "dca", "dtshd", "dts-hd", "dts_hd", "dtsx")
            .any { selectedAudioCodec.contains(it, ignoreCase = true) }
    }
    val hasLegacyRiskyAudioTrack = audioStreams.any(::isLegacyRiskyAudioStream)
    // Eligibility for MP4 remux requires an mkv source that is not HDR-like, has no embedded
    // ASS/SSA and has no risky audio track. It is reported as exoCanFallbackToMp4 whether or not
    // the setting below enables it.
    val useExoMp4Fallback = requestedContainer == "mkv" &&
        !renderPolicy.sourceRange.isHdrLike &&
        !hasEmbeddedAssSubtitle &&
        !hasLegacyRiskyAudioTrack
    // mp4 is used only when the source is eligible and the exoUseMp4Fallback setting is on;
    // otherwise Exo requests the source container.
    val playbackContainer = if (useExoMp4Fallback && exoUseMp4Fallback) "mp4" else requestedContainer
    // All three must hold: software audio is preferred, the device has a legacy HDR pipeline, and
    // the selected audio needs the bridge. This flag also decides whether exoAudioBridgeUrl is
    // built.
    val enableExoAudioTranscode = exoAudioPreferSoftware &&
        legacyHdrPipelineDevice &&
        selectedAudioNeedsMp4Remux
    val selectedSubtitleStream = resolveSelectedSubtitleStream(subtitleStreams, validatedSubtitleStreamIndex)
    val selectedSubtitleCodec = selectedSubtitleStream?.codec?.lowercase(Locale.US).orEmpty()
    // Embedded image subtitles are burned in by the server during transcoding.
    val sourceSubtitleBurnInStreamIndex = selectedSubtitleStream
        ?.takeIf { it.isExternal != true }
        ?.takeIf { selectedSubtitleCodec in setOf("pgssub", "dvdsub", "vobsub") }
        ?.index
    // This host feeds both VLC URLs. When it is non-blank, vlcHttpHostHeader becomes the host of
    // payload.baseUrl; otherwise the header is null.
    val streamHost = resolveVlcHostOverride(payload.baseUrl, payload.overrideIp)

    // exoMimeTypeHint maps mkv and webm to Matroska and maps mp4, m4v and mov to MP4; any other
    // container leaves the hint null.
    return PlayerStreamPlan(
        sourceExt = requestedContainer,
        exoCanFallbackToMp4 = useExoMp4Fallback,
        exoExt = playbackContainer,
        exoEnableAudioSoftBridge = enableExoAudioTranscode,
        exoMimeTypeHint = when (playbackContainer) {
            "mkv" -> MimeTypes.VIDEO_MATROSKA
            "webm" -> MimeTypes.VIDEO_MATROSKA
            "mp4" -> MimeTypes.VIDEO_MP4
            "m4v" -> MimeTypes.VIDEO_MP4
            "mov" -> MimeTypes.VIDEO_MP4
            else -> null
        },
        vlcHostOverride = streamHost,
        vlcHttpHostHeader = streamHost.takeIf { !it.isNullOrBlank() }?.let { payload.baseUrl.host },
        exoUrl = buildStreamMp4Url(
            baseUrl = payload.baseUrl,
            hostOverride = null,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            playSessionId = payload.playSessionId,
            deviceId = payload.deviceId,
            apiKey = null,
            ext = playbackContainer,
            audioStreamIndex = validatedAudioStreamIndex,
            subtitleStreamIndex = sourceSubtitleBurnInStreamIndex
        ),
        exoAudioBridgeUrl = if (enableExoAudioTranscode) {
            // Differs from exoUrl only in carrying payload.apiKey, and is built only when the
            // audio soft bridge is enabled.
            buildStreamMp4Url(
                baseUrl = payload.baseUrl,
                hostOverride = null,
                itemId = payload.itemId,
                mediaSourceId = mediaSource.id.orEmpty(),
                playSessionId = payload.playSessionId,
                deviceId = payload.deviceId,
                apiKey = payload.apiKey,
                ext = playbackContainer,
                audioStreamIndex = validatedAudioStreamIndex,
                subtitleStreamIndex = sourceSubtitleBurnInStreamIndex
            )
        } else {
            null
        },
        vlcUrl = buildStreamMp4Url(
            baseUrl = payload.baseUrl,
            hostOverride = streamHost,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            playSessionId = payload.playSessionId,
            deviceId = payload.deviceId,
            apiKey = payload.apiKey,
            ext = requestedContainer,
            audioStreamIndex = null,
            subtitleStreamIndex = null
        ),
        vlcFallbackUrls = listOf(
            buildStreamMp4Url(
                baseUrl = payload.baseUrl,
                hostOverride = streamHost,
                itemId = payload.itemId,
                mediaSourceId = mediaSource.id.orEmpty(),
                playSessionId = payload.playSessionId,
                deviceId = payload.deviceId,
                apiKey = payload.apiKey,
                ext = null,
                audioStreamIndex = null,
                subtitleStreamIndex = null
            )
        )
    )
}

/**
 * Classifies the selected subtitle by codec and by whether it is external, then derives sidecar
 * URLs and the Exo subtitle specs. URLs meant for Exo use no host override and no API key, while
 * vlcSubtitleUrl uses the VLC host override and payload.apiKey.
 */
internal fun buildPlayerSubtitleRoutingPlan(
    payload: PlaybackPayload,
    mediaSource: MediaSourceInfo,
    subtitleStreams: List<MediaStream>,
    selectedSubtitleStreamIndex: Int?,
    vlcHostOverride: String?,
    engine: PlayerEngine,
    exoAssRenderType: AssRenderType
): PlayerSubtitleRoutingPlan {
    val validatedSubtitleStreamIndex = resolveExistingTrackIndex(subtitleStreams, selectedSubtitleStreamIndex)
    val selectedSubtitleStream = resolveSelectedSubtitleStream(subtitleStreams, validatedSubtitleStreamIndex)
    val selectedSubtitleCodec = selectedSubtitleStream?.codec?.lowercase(Locale.US).orEmpty()
    // Only PGS counts as an image track for the SUP URL. The bitmap set on the next line also
    // includes dvdsub and vobsub, which the stream plan burns in when they are embedded.
    val isImageSubtitleTrack = selectedSubtitleCodec == "pgssub"
    val isPreBurnSubtitleTrack = selectedSubtitleCodec in setOf("pgssub", "dvdsub", "vobsub")
    val isAssLikeTextSubtitleTrack = selectedSubtitleCodec == "ass" || selectedSubtitleCodec == "ssa"
    val isExternalAssLikeSubtitleTrack = isAssLikeTextSubtitleTrack &&
        selectedSubtitleStream?.isExternal == true
    val isEmbeddedAssSubtitleTrack = isAssLikeTextSubtitleTrack &&
        selectedSubtitleStream?.isExternal != true
    val isEmbeddedPreBurnSubtitleTrack =
        isPreBurnSubtitleTrack &&
            selectedSubtitleStream?.isExternal != true
    // Set for any ASS/SSA track on Exo, whether embedded or external; such tracks go to the direct
    // ASS renderer and get no subtitle specs.
    val exoNeedsEmbeddedAssFallbackTranscode =
        engine == PlayerEngine.EXO &&
            isAssLikeTextSubtitleTrack
    // Covers text tracks on Exo, embedded or external, which are delivered as SRT or VTT specs;
    // unlike the local-load flag below, this one does not check isExternal.
    val exoNeedsEmbeddedTextFallbackTranscode =
        engine == PlayerEngine.EXO &&
            validatedSubtitleStreamIndex != null &&
            !isPreBurnSubtitleTrack &&
            !isAssLikeTextSubtitleTrack
    val shouldLoadEmbeddedTextSubtitleLocally =
        validatedSubtitleStreamIndex != null &&
            !isPreBurnSubtitleTrack &&
            !isAssLikeTextSubtitleTrack &&
            selectedSubtitleStream?.isExternal != true
    // The SRT and VTT URLs are built for any validated index regardless of codec, and both appear
    // in the plan, but only the text branch of exoSubtitleSpecs consumes them.
    val exoSrtFallbackUrl = validatedSubtitleStreamIndex?.let { subtitleStreamIndex ->
        EmbySubtitles.streamSrt(
            baseUrl = payload.baseUrl,
            hostOverride = null,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            index = subtitleStreamIndex,
            apiKey = null
        )
    }
    val exoVttFallbackUrl = validatedSubtitleStreamIndex?.let { subtitleStreamIndex ->
        EmbySubtitles.streamVtt(
            baseUrl = payload.baseUrl,
            hostOverride = null,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            index = subtitleStreamIndex,
            apiKey = null
        )
    }
    // Keeps the track's own format: ssa stays ssa and anything else in this branch becomes ass.
    val exoEmbeddedAssFallbackUrl = if (validatedSubtitleStreamIndex != null && isAssLikeTextSubtitleTrack) {
        EmbySubtitles.streamFormat(
            baseUrl = payload.baseUrl,
            hostOverride = null,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            index = validatedSubtitleStreamIndex,
            format = if (selectedSubtitleCodec == "ssa") "ssa" else "ass",
            apiKey = null
        )
    } else {
        null
    }
    val exoEmbeddedPgsFallbackUrl = if (validatedSubtitleStreamIndex != null && isImageSubtitleTrack) {
        EmbySubtitles.streamFormat(
            baseUrl = payload.baseUrl,
            hostOverride = null,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            index = validatedSubtitleStreamIndex,
            format = "sup",
            apiKey = null
        )
    } else {
        null
    }
    // Built only for external tracks. The codec maps to a server format: for example, subrip falls
    // through to srt, webvtt maps to vtt and dvdsub maps to sup.
    val externalSubtitleUrl = if (validatedSubtitleStreamIndex != null && selectedSubtitleStream?.isExternal == true) {
        EmbySubtitles.streamFormat(
            baseUrl = payload.baseUrl,
            hostOverride = vlcHostOverride,
            itemId = payload.itemId,
            mediaSourceId = mediaSource.id.orEmpty(),
            index = validatedSubtitleStreamIndex,
            format = when (selectedSubtitleCodec) {
                "dvdsub", "pgssub", "vobsub" -> "sup"
                "webvtt", "vtt" -> "vtt"
                "ass" -> "ass"
                "ssa" -> "ssa"
                else -> "srt"
            },
            apiKey = payload.apiKey
        )
    } else {
        null
    }
    // External PGS subtitles are side-loaded from the server's SUP stream.
    val shouldPreferLocalExternalImageSubtitle =
        isImageSubtitleTrack &&
            selectedSubtitleStream?.isExternal == true &&
            !exoEmbeddedPgsFallbackUrl.isNullOrBlank()
    // Exo shows its own subtitle view for embedded bitmap tracks, external PGS and text tracks.
    // ASS/SSA is excluded first by the ASS transcode flag.
    val shouldPrepareExoFallbackSubtitle =
        engine == PlayerEngine.EXO &&
            validatedSubtitleStreamIndex != null &&
            !exoNeedsEmbeddedAssFallbackTranscode &&
            (
                isEmbeddedPreBurnSubtitleTrack ||
                    shouldPreferLocalExternalImageSubtitle ||
                    exoNeedsEmbeddedTextFallbackTranscode ||
                    (
                        isAssLikeTextSubtitleTrack &&
                            exoAssRenderType == AssRenderType.LEGACY
                        )
                )

    return PlayerSubtitleRoutingPlan(
        selectedStream = selectedSubtitleStream,
        selectedCodec = selectedSubtitleCodec,
        selectedSubtitleUrlSrt = exoSrtFallbackUrl,
        selectedSubtitleUrlVtt = exoVttFallbackUrl,
        selectedSubtitleUrlAss = exoEmbeddedAssFallbackUrl,
        selectedSubtitleUrlSup = exoEmbeddedPgsFallbackUrl,
        vlcSubtitleUrl = externalSubtitleUrl,
        isPgs = isImageSubtitleTrack,
        isBitmap = isPreBurnSubtitleTrack,
        isAss = isAssLikeTextSubtitleTrack,
        isExternalAss = isExternalAssLikeSubtitleTrack,
        isEmbeddedAss = isEmbeddedAssSubtitleTrack,
        isEmbeddedText = shouldLoadEmbeddedTextSubtitleLocally,
        exoUseDirectAssRenderer = exoNeedsEmbeddedAssFallbackTranscode,
        exoUseNativeTextRenderer = exoNeedsEmbeddedTextFallbackTranscode,
        exoShowNativeSubtitleView = shouldPrepareExoFallbackSubtitle,
        exoSubtitleSpecs = if (engine == PlayerEngine.EXO && validatedSubtitleStreamIndex != null) {
            // Order matters: ASS is checked before text and PGS, so an ASS track always yields an
            // empty list.
            when {
                exoNeedsEmbeddedAssFallbackTranscode -> emptyList()
                // Yields one spec: VTT for webvtt or vtt codecs and SRT for everything else, with
                // the stream index as its id.
                exoNeedsEmbeddedTextFallbackTranscode -> listOfNotNull(
                    if (selectedSubtitleCodec == "webvtt" || selectedSubtitleCodec == "vtt") {
                        exoVttFallbackUrl?.let {
                            ExternalSubtitleSpec(
                                url = it,
                                mimeType = MimeTypes.TEXT_VTT,
                                id = validatedSubtitleStreamIndex.toString(),
                                language = selectedSubtitleStream?.language,
                                label = selectedSubtitleStream?.displayTitle
                            )
                        }
                    } else {
                        exoSrtFallbackUrl?.let {
                            ExternalSubtitleSpec(
                                url = it,
                                mimeType = MimeTypes.APPLICATION_SUBRIP,
                                id = validatedSubtitleStreamIndex.toString(),
                                language = selectedSubtitleStream?.language,
                                label = selectedSubtitleStream?.displayTitle
                            )
                        }
                    }
                )
                // External PGS gets one spec with the application/pgs MIME type and no explicit
                // id; requireNotNull holds because the flag already checked that the SUP URL is
                // non-blank.
                shouldPreferLocalExternalImageSubtitle -> listOf(
                    ExternalSubtitleSpec(
                        url = requireNotNull(exoEmbeddedPgsFallbackUrl),
                        mimeType = "application/pgs",
                        language = selectedSubtitleStream?.language,
                        label = selectedSubtitleStream?.displayTitle
                    )
                )
                else -> emptyList()
            }
        } else {
            emptyList()
        }
    )
}

/**
 * Parses the spec URL into a Uri and sets the Media3 default selection flag; id, language and
 * label are passed through as given.
 */
internal fun ExternalSubtitleSpec.toMediaItemSubtitleConfiguration(): MediaItem.SubtitleConfiguration =
    MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
        .setMimeType(mimeType)
        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
        .setId(id)
        .setLanguage(language)
        .setLabel(label)
        .build()
