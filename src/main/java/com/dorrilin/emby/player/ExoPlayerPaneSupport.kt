/*
 * Helpers here decide and set up playback for media3 ExoPlayer: they check the device from Build
 * fields, pick renderer modes, codec and track fallbacks, choose audio and text tracks, and build
 * extractor, LibVLC and channel-mixing objects. Requested-track selection works in two layers: the
 * score functions rate each Format against a requested spec, and the ensure functions walk the
 * Tracks groups, keep the top-scoring track and install a TrackSelectionOverride only when it
 * clears a score of 60 and beats what is already selected. The audio-bridge predicates take plain
 * timestamps and states, so the caller keeps its own timing fields and calls them on each check.
 */
package com.dorrilin.emby.player

import android.content.Context
import android.os.Build
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import com.dorrilin.emby.diag.AppLog
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.extractor.AssMatroskaExtractor
import io.github.peerless2012.ass.media.type.AssRenderType
import java.util.Locale
import kotlin.math.max
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Walks the cause chain and returns the first InvalidResponseCodeException found, including t
 * itself; returns null when t is null or no cause matches.
 */
internal fun findInvalidResponseCode(t: Throwable?): HttpDataSource.InvalidResponseCodeException? {
    var current = t
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            return current
        }
        current = current.cause
    }
    return null
}

internal fun isLegacyAmlogicLikeDevice(): Boolean {
    // Manufacturer, model, device and hardware are joined with spaces and lower-cased, so a marker
    // substring may appear in any of them; null fields become empty.
    val fingerprint = buildString {
        append(Build.MANUFACTURER.orEmpty())
        append(' ')
        append(Build.MODEL.orEmpty())
        append(' ')
        append(Build.DEVICE.orEmpty())
        append(' ')
        append(Build.HARDWARE.orEmpty())
    }.lowercase(Locale.US)
    // Both conditions are needed: SDK 28 or lower, plus one of the marker substrings in the
    // fingerprint.
    return Build.VERSION.SDK_INT <= 28 &&
        (
            "amlogic" in fingerprint ||
                "meson" in fingerprint ||
                "x96" in fingerprint ||
                "droidlogic" in fingerprint
            )
}

internal fun isS905FamilyDevice(): Boolean {
    // Builds the same fingerprint as isLegacyAmlogicLikeDevice, but with no SDK limit, so this can
    // be true on newer releases too.
    val fingerprint = buildString {
        append(Build.MANUFACTURER.orEmpty())
        append(' ')
        append(Build.MODEL.orEmpty())
        append(' ')
        append(Build.DEVICE.orEmpty())
        append(' ')
        append(Build.HARDWARE.orEmpty())
    }.lowercase(Locale.US)
    return "s905x" in fingerprint || "s905" in fingerprint
}

internal fun isKnownBadLegacyAmlogicHevcDecoder(decoderName: String): Boolean {
    // Case-insensitive; any decoder name containing both the vendor OMX prefix and "hevc" counts,
    // so the first, more specific test is also covered by the second.
    val normalized = decoderName.lowercase(Locale.US)
    return "omx.amlogic.hevc.decoder.awesome" in normalized ||
        ("omx.amlogic" in normalized && "hevc" in normalized)
}

/**
 * Compares the whole string ignoring case, so MIME types with extra parameters do not match.
 */
internal fun isDolbyAudioMimeType(mimeType: String): Boolean =
    mimeType.equals(MimeTypes.AUDIO_E_AC3, ignoreCase = true) ||
        mimeType.equals(MimeTypes.AUDIO_E_AC3_JOC, ignoreCase = true) ||
        mimeType.equals(MimeTypes.AUDIO_AC3, ignoreCase = true) ||
        mimeType.equals(MimeTypes.AUDIO_TRUEHD, ignoreCase = true)

internal fun isLegacyAmlogicPseudoSoftwareAudioDecoder(decoderName: String): Boolean {
    // Matches vendor OMX names that contain "audio.decoder"; reorderLegacyAmlogicDolbyDecoders
    // uses this to push them to the end of the list.
    val normalized = decoderName.lowercase(Locale.US)
    return "omx.amlogic" in normalized && "audio.decoder" in normalized
}

/**
 * Returns an alternative MIME type to try, or null for no fallback.
 */
internal fun fallbackVideoMimeTypeForLegacyCompat(
    mimeType: String,
    legacyAmlogicDevice: Boolean,
    s905FamilyDevice: Boolean,
): String? =
    when {
        // Only the VIDEO_DOLBY_VISION MIME type ever gets a fallback; every other type returns
        // null at once.
        !mimeType.equals(MimeTypes.VIDEO_DOLBY_VISION, ignoreCase = true) -> null

        // On either device family the stream is retried as H.265; elsewhere null keeps the
        // original type.
        legacyAmlogicDevice || s905FamilyDevice -> MimeTypes.VIDEO_H265

        else -> null
    }

/**
 * Checks run in order and the first match wins; true only when correction is on, the render type
 * is LEGACY, texture-layer correction is off and the device is in neither family.
 */
internal fun shouldApplyExoToneMapEffects(
    enableHdrSmpteCorrection: Boolean,
    assRenderType: AssRenderType,
    legacyAmlogicDevice: Boolean,
    s905FamilyDevice: Boolean,
    textureHdrLayerCorrectionEnabled: Boolean,
): Boolean =
    when {
        !enableHdrSmpteCorrection -> false
        assRenderType != AssRenderType.LEGACY -> false
        textureHdrLayerCorrectionEnabled -> false
        legacyAmlogicDevice || s905FamilyDevice -> false
        else -> true
    }

/**
 * Keeps the relative order inside each part: [P1, H1, P2, H2] with P as pseudo-software becomes
 * [H1, H2, P1, P2].
 */
internal fun reorderLegacyAmlogicDolbyDecoders(infos: List<MediaCodecInfo>): List<MediaCodecInfo> {
    if (infos.size <= 1) return infos
    val hardwareFirst = infos.filter { info -> !isLegacyAmlogicPseudoSoftwareAudioDecoder(info.name) }
    // When every entry or no entry is pseudo-software, reordering would change nothing, so the
    // input list is returned as is.
    if (hardwareFirst.isEmpty() || hardwareFirst.size == infos.size) return infos
    // Pseudo-software vendor decoders go after all other decoders.
    val pseudoSoftware = infos.filter { info -> isLegacyAmlogicPseudoSoftwareAudioDecoder(info.name) }
    return hardwareFirst + pseudoSoftware
}

@OptIn(UnstableApi::class)
internal fun syncAssRenderStorageSizeCompat(
    assHandler: AssHandler,
    width: Int,
    height: Int,
) {
    // Looked up reflectively; any missing member or failure leaves the render untouched.
    runCatching {
        // Because runCatching is inline, these returns leave the whole function; a null render or
        // no two-argument setStorageSize means nothing is called.
        val renderer = assHandler.javaClass.getMethod("getRender").invoke(assHandler) ?: return
        val setStorageSize = renderer.javaClass.methods.firstOrNull { method ->
            method.name == "setStorageSize" && method.parameterCount == 2
        } ?: return
        // width and height are boxed for the reflective call; the first public two-parameter
        // method with that name is the one invoked.
        setStorageSize.invoke(renderer, width, height)
    }
}

/**
 * True when there is no request or the request has no index; ensureRequestedAudioTrackSelected
 * does nothing in exactly these cases, so only one of the two paths applies to a request.
 */
internal fun shouldApplyPreferredAudioMimeOrdering(requestedAudioTrack: RequestedAudioTrackSpec?): Boolean =
    requestedAudioTrack?.index == null

/**
 * Trims, lower-cases and turns '_' into '-', then maps a few codes and otherwise keeps the part
 * before the first '-': "zh_CN" gives "zh", "pt-BR" gives "pt", "eng" gives "en", "fre" stays
 * "fre".
 */
private fun normalizeMediaLanguageCode(value: String?): String? {
    val normalized = value?.trim()?.lowercase(Locale.US)?.replace('_', '-').orEmpty()
    if (normalized.isBlank()) return null
    return when (normalized) {
        "zh-cn", "zh-hans", "zho", "chi" -> "zh"
        "eng" -> "en"
        "jpn" -> "ja"
        else -> normalized.substringBefore('-')
    }
}

/**
 * Null or blank on either side never matches, so a request with no language adds no score.
 */
private fun mediaLanguageMatches(streamLanguage: String?, requestedLanguage: String?): Boolean {
    val left = normalizeMediaLanguageCode(streamLanguage) ?: return false
    val right = normalizeMediaLanguageCode(requestedLanguage) ?: return false
    return left == right
}

/**
 * Null or blank input gives null, which makes audioFormatMatchesRequestedCodec return false.
 */
private fun normalizeRequestedAudioCodec(codec: String?): String? {
    val normalized = codec?.trim()?.lowercase(Locale.US)?.replace('_', '-').orEmpty()
    return normalized.takeIf { it.isNotBlank() }
}

/**
 * Any run of characters that are not letters or digits becomes a space, then spaces are collapsed:
 * "English (5.1) - DTS" becomes "english 5 1 dts"; null gives "".
 */
internal fun normalizeTrackMatchText(value: String?): String =
    value
        ?.lowercase(Locale.US)
        ?.replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        ?.trim()
        ?.replace(Regex("\\s+"), " ")
        .orEmpty()

/**
 * Known codec names test the Format's MIME type exactly and its codecs string by substring; any
 * other name is searched as a substring of both. For example "e_ac3" normalizes to "e-ac3" and
 * matches an E-AC3 or E-AC3-JOC MIME type or "ec-3" in codecs.
 */
internal fun audioFormatMatchesRequestedCodec(format: Format, requestedCodec: String?): Boolean {
    val normalizedRequested = normalizeRequestedAudioCodec(requestedCodec) ?: return false
    val mime = format.sampleMimeType.orEmpty().lowercase(Locale.US)
    val codecs = format.codecs.orEmpty().lowercase(Locale.US)
    return when (normalizedRequested) {
        "mp3", "mpeg" -> mime == MimeTypes.AUDIO_MPEG || "mp3" in codecs || "mpeg" in codecs
        "aac" -> mime == MimeTypes.AUDIO_AAC || "mp4a" in codecs || "aac" in codecs
        "ac3" -> mime == MimeTypes.AUDIO_AC3 || "ac-3" in codecs || "ac3" in codecs
        "eac3", "e-ac3" -> mime == MimeTypes.AUDIO_E_AC3 || mime == MimeTypes.AUDIO_E_AC3_JOC || "ec-3" in codecs || "eac3" in codecs
        "truehd" -> mime == MimeTypes.AUDIO_TRUEHD || "truehd" in codecs
        "flac" -> mime == MimeTypes.AUDIO_FLAC || "flac" in codecs
        "dca", "dts" -> mime.contains("dts") || "dts" in codecs || "dca" in codecs
        "vorbis" -> mime == MimeTypes.AUDIO_VORBIS || "vorbis" in codecs
        "opus" -> mime == MimeTypes.AUDIO_OPUS || "opus" in codecs
        "pcm" -> mime.contains("raw") || mime.contains("pcm") || "pcm" in codecs
        else -> normalizedRequested in mime || normalizedRequested in codecs
    }
}

/**
 * Returns the ordinal only when it is a valid position among the audio candidates; ordinal 3 with
 * 3 candidates returns null.
 */
internal fun resolveRequestedAudioTrackOrdinal(
    requestedAudioTrack: RequestedAudioTrackSpec?,
    candidateCount: Int,
): Int? {
    val ordinal = requestedAudioTrack?.ordinal ?: return null
    return ordinal.takeIf { it in 0 until candidateCount }
}

/**
 * Adds independent points: index match 160 (exact id) or 120 (id suffix or "audio:" form),
 * language 80, codec 60, channel count 30, title exact 140 or partial 90, and 12 per title token
 * found. An exact-id, same-language track scores 240 before any title points.
 */
internal fun scoreRequestedAudioTrackMatch(
    format: Format,
    requestedAudioTrack: RequestedAudioTrackSpec,
): Int {
    var score = 0
    // The id tests run only when the request has an index; id "1:2" matches index 2 through the
    // ":2" suffix.
    val requestedIndex = requestedAudioTrack.index?.toString()
    val formatId = format.id?.trim().orEmpty()
    when {
        requestedIndex != null && formatId == requestedIndex -> score += 160
        requestedIndex != null && (
            formatId.endsWith(":$requestedIndex") ||
                formatId.endsWith("/$requestedIndex") ||
                "audio:$requestedIndex" in formatId
            ) -> score += 120
    }
    if (mediaLanguageMatches(format.language, requestedAudioTrack.language)) {
        score += 80
    }
    if (audioFormatMatchesRequestedCodec(format, requestedAudioTrack.codec)) {
        score += 60
    }
    val requestedChannels = requestedAudioTrack.channels
    // A null, zero or negative requested channel count never scores.
    if (requestedChannels != null && requestedChannels > 0 && format.channelCount == requestedChannels) {
        score += 30
    }
    val normalizedTitle = normalizeTrackMatchText(requestedAudioTrack.displayTitle)
    val normalizedFormatLabel = normalizeTrackMatchText(format.label)
    if (normalizedTitle.isNotEmpty()) {
        if (normalizedFormatLabel == normalizedTitle) {
            score += 140
        } else if (normalizedFormatLabel.isNotEmpty() && (
                normalizedFormatLabel.contains(normalizedTitle) || normalizedTitle.contains(normalizedFormatLabel)
                )
        ) {
            score += 90
        }
        // Token hits look in a combined text of label, id, MIME type and codecs, so a title word
        // can score through the codec string; labels that already matched the title earn token
        // points again.
        val formatSignals = normalizeTrackMatchText(
            buildString {
                append(format.label.orEmpty())
                append(' ')
                append(format.id.orEmpty())
                append(' ')
                append(format.sampleMimeType.orEmpty())
                append(' ')
                append(format.codecs.orEmpty())
            },
        )
        // Only tokens of two or more characters count, duplicates once, at most six, so title
        // tokens add at most 72.
        val titleTokens = normalizedTitle
            .split(' ')
            .filter { token -> token.length >= 2 }
            .distinct()
            .take(6)
        titleTokens.forEach { token ->
            if (token in formatSignals) {
                score += 12
            }
        }
    }
    return score
}

/**
 * Returns true only when it has replaced the audio override; the caller cannot tell a no-op from a
 * failed match.
 */
internal fun ensureRequestedAudioTrackSelected(
    trackSelector: DefaultTrackSelector,
    tracks: Tracks,
    requestedAudioTrack: RequestedAudioTrackSpec?,
): Boolean {
    val requestedSpec = requestedAudioTrack ?: return false
    // A request with no index is left to the preferred-MIME ordering path (see
    // shouldApplyPreferredAudioMimeOrdering).
    if (requestedSpec.index == null) return false

    // ordinal is the track's position across every audio group in Tracks order; group and index
    // find it again for the override.
    data class AudioCandidate(
        val ordinal: Int,
        val group: Tracks.Group,
        val index: Int,
        val format: Format,
        val score: Int,
    )

    // Stays at Int.MIN_VALUE when no audio track is selected yet, so the comparison below cannot
    // block the override.
    var bestSelectedScore = Int.MIN_VALUE
    val audioCandidates = mutableListOf<AudioCandidate>()
    var best: AudioCandidate? = null
    var ordinalCounter = 0
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_AUDIO) continue
        for (index in 0 until group.length) {
            val format = group.getTrackFormat(index)
            val score = scoreRequestedAudioTrackMatch(format, requestedSpec)
            val candidate = AudioCandidate(
                ordinal = ordinalCounter,
                group = group,
                index = index,
                format = format,
                score = score,
            )
            audioCandidates += candidate
            ordinalCounter += 1
            if (group.isTrackSelected(index)) {
                bestSelectedScore = max(bestSelectedScore, score)
            }
            // Strict greater-than means ties keep the earliest track in Tracks order.
            if (best == null || score > best.score) {
                best = candidate
            }
        }
    }
    val ordinalCandidate = resolveRequestedAudioTrackOrdinal(requestedSpec, audioCandidates.size)
        ?.let { ordinal -> audioCandidates.firstOrNull { candidate -> candidate.ordinal == ordinal } }
    // A valid requested ordinal beats the top score, but only if that track still scores at least
    // 60, for example by codec alone.
    if (ordinalCandidate != null && ordinalCandidate.score >= 60) {
        best = ordinalCandidate
    }
    val resolvedBest = best ?: return false
    // 60 is the least score accepted; a language match alone (80) passes, a channel match alone
    // (30) does not.
    if (resolvedBest.score < 60) return false
    if (resolvedBest.group.isTrackSelected(resolvedBest.index)) return false
    // Without an ordinal hit, a selected track scoring at least as well is kept; an ordinal hit
    // skips this check and can replace a better-scoring selection.
    if (ordinalCandidate == null && bestSelectedScore >= resolvedBest.score) return false
    val override = TrackSelectionOverride(resolvedBest.group.mediaTrackGroup, resolvedBest.index)
    // Audio is re-enabled and earlier audio overrides are cleared first, so exactly one audio
    // override remains.
    trackSelector.parameters = trackSelector.parameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        .setOverrideForType(override)
        .build()
    // Logged at warning level so that each forced switch shows its scores next to the score of the
    // track it replaced.
    AppLog.w(
        "EXO",
        "audioOverride match requestedIndex=${requestedSpec.index} requestedOrdinal=${requestedSpec.ordinal} " +
            "matchedOrdinal=${resolvedBest.ordinal} " +
            "matchedId=${resolvedBest.format.id.orEmpty()} label=${resolvedBest.format.label.orEmpty()} " +
            "lang=${resolvedBest.format.language.orEmpty()} codec=${resolvedBest.format.sampleMimeType.orEmpty()} " +
            "channels=${resolvedBest.format.channelCount} score=${resolvedBest.score} selectedScore=$bestSelectedScore",
    )
    return true
}

internal fun ensureRequestedTextTrackSelected(
    trackSelector: DefaultTrackSelector,
    tracks: Tracks,
    requestedTextTrack: RequestedTextTrackSpec?,
): Boolean {
    // A request with no id, language, label or MIME type could only score 0, so it returns false
    // at once.
    val requested = requestedTextTrack ?: return false
    val normalizedRequestedId = requested.id?.trim().orEmpty()
    if (normalizedRequestedId.isEmpty() && requested.language.isNullOrBlank() && requested.label.isNullOrBlank() && requested.mimeType.isNullOrBlank()) {
        return false
    }

    var best: Tracks.Group? = null
    var bestIndex = -1
    var bestScore = Int.MIN_VALUE
    var bestSelectedScore = Int.MIN_VALUE

    tracks.groups.forEach { group ->
        if (group.type != C.TRACK_TYPE_TEXT) return@forEach
        for (index in 0 until group.length) {
            val format = group.getTrackFormat(index)
            val score = scoreRequestedTextTrackMatch(format, requested)
            if (group.isTrackSelected(index)) {
                bestSelectedScore = max(bestSelectedScore, score)
            }
            // Strict greater-than keeps the first track among equal scores.
            if (score > bestScore) {
                best = group
                bestIndex = index
                bestScore = score
            }
        }
    }
    val resolvedBest = best ?: return false
    // Same 60-point bar as audio; a language match (80) passes, a MIME match alone (60) passes.
    if (bestIndex < 0 || bestScore < 60) return false
    // Also covers the best track being already selected, since its own score then sets
    // bestSelectedScore.
    if (bestSelectedScore >= bestScore) return false

    val override = TrackSelectionOverride(resolvedBest.mediaTrackGroup, bestIndex)
    // Re-enables text and replaces every text override with this single one, which also turns
    // subtitles on if they were disabled.
    trackSelector.parameters = trackSelector.parameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setOverrideForType(override)
        .build()
    return true
}

/**
 * The part after the last '/' is also searched as a substring: "text/x-ssa" gives "x-ssa", which
 * matches that MIME type or codecs containing it; a request without '/' uses the whole string.
 */
internal fun textFormatMatchesRequestedMime(format: Format, requestedMimeType: String?): Boolean {
    val requestedMime = requestedMimeType?.trim()?.lowercase(Locale.US).orEmpty()
    if (requestedMime.isBlank()) return false
    val mime = format.sampleMimeType.orEmpty().lowercase(Locale.US)
    val codecs = format.codecs.orEmpty().lowercase(Locale.US)
    val requestedToken = requestedMime.substringAfterLast('/')
    return mime == requestedMime || requestedToken in mime || requestedToken in codecs
}

/**
 * Ids weigh more than for audio (200 exact, 140 suffix or "subtitle:" form); language adds 80,
 * MIME 60, and each label token found adds 12.
 */
internal fun scoreRequestedTextTrackMatch(
    format: Format,
    requestedTextTrack: RequestedTextTrackSpec,
): Int {
    var score = 0
    val requestedId = requestedTextTrack.id?.trim().orEmpty()
    val formatId = format.id?.trim().orEmpty()
    when {
        requestedId.isNotEmpty() && formatId == requestedId -> score += 200
        requestedId.isNotEmpty() && (
            formatId.endsWith(":$requestedId") ||
                formatId.endsWith("/$requestedId") ||
                "subtitle:$requestedId" in formatId
            ) -> score += 140
    }
    if (mediaLanguageMatches(format.language, requestedTextTrack.language)) {
        score += 80
    }
    if (textFormatMatchesRequestedMime(format, requestedTextTrack.mimeType)) {
        score += 60
    }
    // Unlike audio titles, the label is never compared whole; only tokens of three or more letters
    // or digits count, at most four, so labels add at most 48.
    val labelNeedle = requestedTextTrack.label?.trim()?.lowercase(Locale.US).orEmpty()
    if (labelNeedle.isNotEmpty()) {
        val formatText = buildString {
            append(format.label.orEmpty())
            append(' ')
            append(format.id.orEmpty())
            append(' ')
            append(format.sampleMimeType.orEmpty())
            append(' ')
            append(format.codecs.orEmpty())
        }.lowercase(Locale.US)
        labelNeedle
            .split(Regex("[^\\p{Alnum}]+"))
            .filter { it.length >= 3 }
            .distinct()
            .take(4)
            .forEach { token ->
                if (token in formatText) {
                    score += 12
                }
            }
    }
    return score
}

/**
 * Checks both the MIME type and codecs, exactly against TEXT_SSA and by "ssa" or "ass" substrings;
 * null fields count as empty.
 */
internal fun androidx.media3.common.Format.isAssLikeSubtitle(): Boolean {
    val mime = (sampleMimeType ?: "").lowercase(Locale.US)
    val codecs = (codecs ?: "").lowercase(Locale.US)
    return mime == MimeTypes.TEXT_SSA ||
        codecs == MimeTypes.TEXT_SSA ||
        mime.contains("ssa") ||
        mime.contains("ass") ||
        codecs.contains("ssa") ||
        codecs.contains("ass")
}

/**
 * The returned factory calls the receiver's createExtractors on each request, so extractors are
 * never shared between calls.
 */
@OptIn(UnstableApi::class)
internal fun ExtractorsFactory.withAssMkvSupportCompat(
    subtitleParserFactory: SubtitleParser.Factory,
    assHandler: AssHandler,
): ExtractorsFactory = ExtractorsFactory {
    // Every MatroskaExtractor is removed and one AssMatroskaExtractor, built with the given parser
    // factory and handler, is appended last, so Matroska files are read by the ASS-aware
    // extractor.
    this.createExtractors()
        .filterNot { extractor -> extractor is MatroskaExtractor }
        .toMutableList()
        .also { extractors ->
            extractors.add(
                AssMatroskaExtractor(
                    subtitleParserFactory,
                    assHandler,
                ),
            )
        }
        .toTypedArray()
}

/**
 * Long.MIN_VALUE for lastForcedSyncTargetMs means no forced sync has been done yet.
 */
internal fun shouldResyncAudioBridge(
    exoPositionMs: Long,
    bridgePositionMs: Long,
    playbackState: Int,
    nowMs: Long,
    lastForcedSyncAtMs: Long,
    lastForcedSyncTargetMs: Long,
): Boolean {
    val driftMs = kotlin.math.abs(bridgePositionMs - exoPositionMs)
    // Drift of 900 ms or less never forces a resync.
    if (driftMs <= 900L) return false

    val recentlySyncedAroundSameTarget =
        lastForcedSyncTargetMs != Long.MIN_VALUE &&
            kotlin.math.abs(exoPositionMs - lastForcedSyncTargetMs) < 1_500L
    // A resync is due at once unless the last forced sync aimed within 1.5 s of the current player
    // position.
    if (!recentlySyncedAroundSameTarget) return true

    // Near the same target, waits out buffering and at least 1 s since the last forced sync: exo
    // 10000, bridge 11200, last target 9500 gives drift 1200 and a recent target, so it returns
    // true only once now is 1000 ms past lastForcedSyncAtMs.
    if (playbackState == Player.STATE_BUFFERING) return false
    return nowMs - lastForcedSyncAtMs >= 1_000L
}

/**
 * The bridge should run only while the player means to play and is neither idle nor ended;
 * buffering still counts as playing.
 */
internal fun shouldKeepAudioBridgePlaying(
    playWhenReady: Boolean,
    playbackState: Int,
): Boolean = playWhenReady && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED

/**
 * Detects a bridge that never started: it must have never reported playing, have a start time, and
 * the player must already be 1.5 s in.
 */
internal fun shouldFallbackFromAudioBridgeStartup(
    keepBridgePlaying: Boolean,
    bridgePlaying: Boolean,
    bridgeSawPlaying: Boolean,
    startedAtMs: Long?,
    nowMs: Long,
    exoPositionMs: Long,
    startupTimeoutMs: Long = 2_500L,
): Boolean {
    if (!keepBridgePlaying) return false
    if (bridgePlaying || bridgeSawPlaying) return false
    val latestStartedAtMs = startedAtMs ?: return false
    if (exoPositionMs < 1_500L) return false
    // With the default 2500 ms, a start at 4000 gives a fallback from now 6500 on.
    return nowMs - latestStartedAtMs >= startupTimeoutMs
}

/**
 * Only after the bridge has played once; a stop that lasts 900 ms by default, while playback
 * should continue, counts as lost.
 */
internal fun shouldFallbackFromAudioBridgeRuntimeLoss(
    keepBridgePlaying: Boolean,
    bridgePlaying: Boolean,
    bridgeSawPlaying: Boolean,
    stoppedAtMs: Long?,
    nowMs: Long,
    runtimeLossTimeoutMs: Long = 900L,
): Boolean {
    if (!keepBridgePlaying) return false
    if (!bridgeSawPlaying) return false
    if (bridgePlaying) return false
    val latestStoppedAtMs = stoppedAtMs ?: return false
    return nowMs - latestStoppedAtMs >= runtimeLossTimeoutMs
}

/**
 * Exact names after trimming and lower-casing, plus any name containing "dolby"; null or blank is
 * false.
 */
internal fun isDolbyAudioCodecName(codecName: String?): Boolean {
    val normalized = codecName?.trim()?.lowercase(Locale.US).orEmpty()
    if (normalized.isBlank()) return false
    return normalized == "eac3" ||
        normalized == "ec-3" ||
        normalized == "ac3" ||
        normalized == "truehd" ||
        normalized == "mlp" ||
        "dolby" in normalized
}

/**
 * Covers every name isDolbyAudioCodecName accepts, plus any name containing "dts" or "dca"; the
 * longer DTS names in the list already contain "dts".
 */
internal fun isLegacyRiskyAudioCodecName(codecName: String?): Boolean {
    val normalized = codecName?.trim()?.lowercase(Locale.US).orEmpty()
    if (normalized.isBlank()) return false
    if (isDolbyAudioCodecName(normalized)) return true
    return listOf("dts", "dca", "dts-hd", "dts_hd", "dtshd", "dtsx").any { normalized.contains(it) }
}

/**
 * The user setting alone is enough; otherwise the device must be a legacy one and the codec hint
 * risky, for example "dts" on such a device.
 */
internal fun shouldPreferFfmpegAudioRenderer(
    preferSoftwareAudioDecoder: Boolean,
    legacyAmlogicDevice: Boolean,
    audioCodecHint: String?,
): Boolean =
    preferSoftwareAudioDecoder ||
        (legacyAmlogicDevice && isLegacyRiskyAudioCodecName(audioCodecHint))

/**
 * Maps the same decision onto renderer modes: PREFER puts extension renderers ahead of platform
 * ones, OFF leaves them out.
 */
internal fun resolveAudioExtensionRendererMode(
    preferSoftwareAudioDecoder: Boolean,
    legacyAmlogicDevice: Boolean,
    audioCodecHint: String?,
): Int =
    if (shouldPreferFfmpegAudioRenderer(
            preferSoftwareAudioDecoder = preferSoftwareAudioDecoder,
            legacyAmlogicDevice = legacyAmlogicDevice,
            audioCodecHint = audioCodecHint,
        )
    ) {
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
    } else {
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
    }

/**
 * The bridge is used only when it has a URL, the device is a legacy one, and the extension audio
 * renderer is not preferred, so the two never run together.
 */
internal fun shouldUseLegacyAudioBridge(
    preferSoftwareAudioDecoder: Boolean,
    legacyAmlogicDevice: Boolean,
    audioBridgeUrl: String?,
    audioCodecHint: String?,
): Boolean {
    if (audioBridgeUrl.isNullOrBlank()) return false
    if (!legacyAmlogicDevice) return false
    if (shouldPreferFfmpegAudioRenderer(
            preferSoftwareAudioDecoder = preferSoftwareAudioDecoder,
            legacyAmlogicDevice = legacyAmlogicDevice,
            audioCodecHint = audioCodecHint,
        )
    ) {
        return false
    }
    return true
}

/**
 * Builds one LibVLC instance and a MediaPlayer on it; they are returned together, to be used and
 * released as a pair.
 */
internal fun createExoAudioBridgeRuntime(context: Context): ExoAudioBridgeRuntime {
    // 320 ms network and file caching, no S/PDIF output, audio time-stretching on, hardware
    // decoding off, and HTTP reconnect on.
    val options = mutableListOf(
        "--network-caching=320",
        "--file-caching=320",
        "--clock-jitter=0",
        "--clock-synchro=0",
        "--http-reconnect",
        "--no-spdif",
        "--audio-time-stretch",
        "--avcodec-hw=none",
    )
    // The application context is passed so the LibVLC instance does not keep the given context.
    val libVlc = LibVLC(context.applicationContext, options)
    return ExoAudioBridgeRuntime(
        libVlc,
        MediaPlayer(libVlc),
    )
}

/**
 * One matrix per input count from 1 to 8, each with two outputs; others give null. Coefficients
 * list one row per input channel with its weights for the two outputs.
 */
internal fun legacyStereoChannelMixingMatrix(inputChannels: Int): ChannelMixingMatrix? =
    when (inputChannels) {
        // Counts 1 and 2 use the library's default matrices for those channel counts.
        1 -> ChannelMixingMatrix.create(1, 2)
        2 -> ChannelMixingMatrix.create(2, 2)
        3 -> ChannelMixingMatrix(
            3,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0.707f,
            ),
        )

        4 -> ChannelMixingMatrix(
            4,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0f,
                0f, 0.707f,
            ),
        )

        5 -> ChannelMixingMatrix(
            5,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0.707f,
                0.707f, 0f,
                0f, 0.707f,
            ),
        )

        // For 6 inputs, output 0 is in0 + 0.707 in2 + 0.5 in3 + 0.707 in4; output 1 mirrors it
        // with in1 and in5.
        6 -> ChannelMixingMatrix(
            6,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0.707f,
                0.5f, 0.5f,
                0.707f, 0f,
                0f, 0.707f,
            ),
        )

        7 -> ChannelMixingMatrix(
            7,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0.707f,
                0.5f, 0.5f,
                0.5f, 0.5f,
                0.707f, 0f,
                0f, 0.707f,
            ),
        )

        // Here the last four inputs each add 0.5 to one side, in place of 0.707 in the smaller
        // layouts.
        8 -> ChannelMixingMatrix(
            8,
            2,
            floatArrayOf(
                1f, 0f,
                0f, 1f,
                0.707f, 0.707f,
                0.5f, 0.5f,
                0.5f, 0f,
                0f, 0.5f,
                0.5f, 0f,
                0f, 0.5f,
            ),
        )

        else -> null
    }

/**
 * The processor picks the matrix that matches the incoming channel count, so streams with 1 to 8
 * channels come out as two channels.
 */
@OptIn(UnstableApi::class)
internal fun buildForcedStereoAudioProcessors(): Array<AudioProcessor> {
    val mixer = ChannelMixingAudioProcessor()
    (1..8).forEach { channels ->
        legacyStereoChannelMixingMatrix(channels)?.let(mixer::putChannelMixingMatrix)
    }
    // Returned as an array so it can be passed wherever a list of audio processors is expected.
    return arrayOf(mixer)
}

/**
 * 4x4 identity; row-major and column-major readings are the same, so it can be passed either way.
 */
internal val identityRgbMatrix4x4 = floatArrayOf(
    1f, 0f, 0f, 0f,
    0f, 1f, 0f, 0f,
    0f, 0f, 1f, 0f,
    0f, 0f, 0f, 1f,
)
