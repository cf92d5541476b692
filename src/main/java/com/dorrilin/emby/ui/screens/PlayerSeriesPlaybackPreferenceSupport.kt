/*
 * Remembers a viewer's media source, audio and subtitle choices per series and reapplies them by
 * matching stream properties rather than stream ids. The capture functions turn the current
 * selection into a fingerprint of normalized tokens, list position and stream attributes, and
 * withSeriesPlaybackPreference stores it in AppSettings under a server, user and series key. At
 * playback time each choose function first asks its resolve function for a remembered match and
 * otherwise falls back to a default chooser, tagging the decision with a reason string. Every
 * resolve step scores all candidates, keeps the top one only if it reaches a minimum score, and
 * then requires a separate confidence check before accepting it.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.SeriesAudioPreference
import com.dorrilin.emby.data.SeriesAudioPreferenceMode
import com.dorrilin.emby.data.SeriesMediaSourcePreference
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.data.SeriesSubtitlePreference
import com.dorrilin.emby.data.SeriesSubtitlePreferenceMode
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.player.normalizeTrackMatchText
import java.util.Locale

/**
 * Upper bound on stored series entries; when the map grows past it, the entries with the oldest
 * updatedAtEpochMs are dropped.
 */
private const val MAX_SERIES_PLAYBACK_PREFERENCES = 128
/**
 * Minimum score for a remembered audio or subtitle match. A language match alone scores 52 and
 * clears it, so the confidence checks do the real filtering.
 */
private const val MIN_TRACK_MATCH_SCORE = 40
/**
 * Minimum score for a remembered media source match. For example, a video codec match (42) clears
 * it alone, while container (12) plus ordinal (8) totals 20 and does not.
 */
private const val MIN_MEDIA_SOURCE_MATCH_SCORE = 40

/**
 * Tokens treated as carrying no edition information, both when building edition tokens and when
 * deciding whether a folder hint is too generic to count. Digit-only tokens are treated the same
 * way in isGenericMediaSourceToken.
 */
private val GENERIC_MEDIA_SOURCE_HINT_TOKENS = setOf(
    "season",
    "episode",
    "series",
    "show",
    "video",
    "videos",
    "movie",
    "movies",
    "library",
    "media",
    "source",
    "sources",
    "part",
    "disc",
    "disk",
    "",
    "",
    "volume",
)

// Key format: "<serverId>|<userId>|<seriesId>"; null when any part is missing or blank.
fun buildSeriesPlaybackPreferenceKey(
    serverId: String,
    userId: String,
    seriesId: String?,
): String? {
    // Every part is trimmed before it is joined, so " srv " and "srv" produce the same key.
    val normalizedServerId = serverId.trim().takeIf { it.isNotEmpty() } ?: return null
    val normalizedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return null
    val normalizedSeriesId = seriesId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return "$normalizedServerId|$normalizedUserId|$normalizedSeriesId"
}

// Keeps only the most recently updated preferences, capped at MAX_SERIES_PLAYBACK_PREFERENCES.
fun AppSettings.withSeriesPlaybackPreference(
    key: String,
    preference: SeriesPlaybackPreference,
): AppSettings {
    // A blank key leaves the settings untouched instead of storing an entry that could never be
    // looked up.
    val normalizedKey = key.trim().takeIf { it.isNotEmpty() } ?: return this
    // Adding the pair replaces any existing entry for the same key, so each series keeps one
    // preference.
    val updated = seriesPlaybackPreferenceByKey + (normalizedKey to preference)
    // The sort is stable and associate keeps iteration order, so the result is ordered newest
    // first. A preference whose timestamp is older than 128 others is dropped straight away, even
    // if it was just added.
    val trimmed = updated.entries
        .sortedByDescending { it.value.updatedAtEpochMs }
        .take(MAX_SERIES_PLAYBACK_PREFERENCES)
        .associate { it.key to it.value }
    return copy(seriesPlaybackPreferenceByKey = trimmed)
}

/**
 * Returns null when the selected id is not in the list, so there is nothing to remember for that
 * selection.
 */
fun captureMediaSourcePreference(
    mediaSources: List<MediaSourceInfo>,
    selectedMediaSourceId: String,
): SeriesMediaSourcePreference? {
    // The ordinal is the position in this list. It is stored so a later list in the same order can
    // earn the ordinal bonus during matching.
    val ordinal = mediaSources.indexOfFirst { it.id == selectedMediaSourceId }
    if (ordinal < 0) return null
    val selectedSource = mediaSources[ordinal]
    val videoStream = videoStreamFor(selectedSource)
    // Only the first audio stream of the source is fingerprinted, and matching later uses the same
    // rule.
    val audioStream = selectedSource.mediaStreams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
    // Width, height and bit depth are kept only when they are positive, so a zero or negative
    // value is stored as null and never counts as a match.
    return SeriesMediaSourcePreference(
        ordinal = ordinal,
        container = selectedSource.container.normalizeToken(),
        pathHint = selectedSource.path.mediaSourcePathHint(),
        editionTokens = selectedSource.path.mediaSourceEditionTokens().toList(),
        videoCodec = videoStream?.codec.normalizeToken(),
        audioCodec = audioStream?.codec.normalizeToken(),
        width = videoStream?.width?.takeIf { it > 0 },
        height = videoStream?.height?.takeIf { it > 0 },
        bitDepth = videoStream?.bitDepth?.takeIf { it > 0 },
        dynamicRange = detectVideoDynamicRange(videoStream).label,
    )
}

/**
 * With no selected index the result is DEFAULT mode. If the index is not in the list, the result
 * is TRACK mode with every field null, which later scores 0 and falls below the match threshold.
 */
fun captureAudioPreference(
    audioStreams: List<MediaStream>,
    selectedAudioStreamIndex: Int?,
): SeriesAudioPreference {
    if (selectedAudioStreamIndex == null) {
        return SeriesAudioPreference(
            mode = SeriesAudioPreferenceMode.DEFAULT,
        )
    }
    // Matching here uses the stream's own index field, not its position, while the ordinal below
    // records the position.
    val stream = audioStreams.firstOrNull { it.index == selectedAudioStreamIndex }
    return SeriesAudioPreference(
        mode = SeriesAudioPreferenceMode.TRACK,
        ordinal = audioStreams.indexOfFirst { it.index == selectedAudioStreamIndex }.takeIf { it >= 0 },
        language = stream?.language.normalizeLanguageToken(),
        displayTitle = stream?.displayTitle.normalizeDisplayTitle(),
        codec = stream?.codec.normalizeToken(),
        channels = stream?.channels?.takeIf { it > 0 },
    )
}

/**
 * A null selection is stored as OFF, meaning subtitles were turned off rather than left unknown.
 */
fun captureSubtitlePreference(
    subtitleStreams: List<MediaStream>,
    selectedSubtitleStreamIndex: Int?,
): SeriesSubtitlePreference {
    if (selectedSubtitleStreamIndex == null) {
        return SeriesSubtitlePreference(
            mode = SeriesSubtitlePreferenceMode.OFF,
        )
    }
    // Same lookup rule as audio: stream index for the attributes, list position for the ordinal.
    val stream = subtitleStreams.firstOrNull { it.index == selectedSubtitleStreamIndex }
    return SeriesSubtitlePreference(
        mode = SeriesSubtitlePreferenceMode.TRACK,
        ordinal = subtitleStreams.indexOfFirst { it.index == selectedSubtitleStreamIndex }.takeIf { it >= 0 },
        language = stream?.language.normalizeLanguageToken(),
        displayTitle = stream?.displayTitle.normalizeDisplayTitle(),
        codec = stream?.codec.normalizeToken(),
        isForced = stream?.isForced,
        isExternal = stream?.isExternal,
    )
}

/**
 * Priority order: an explicitly requested id that exists in the list, then the remembered
 * fingerprint, then the default chooser, then the first source. The result is null only when all
 * of these produce nothing.
 */
internal fun chooseSeriesMediaSourceSelection(
    mediaSources: List<MediaSourceInfo>,
    preferredMediaSourceId: String?,
    rememberedPreference: SeriesMediaSourcePreference?,
    context: Context? = null,
): MediaSourceSelectionDecision? {
    // A requested id that is blank or absent from mediaSources is ignored, so a stale id falls
    // through to the remembered preference.
    val preferredId = preferredMediaSourceId?.trim()?.takeIf { id ->
        id.isNotEmpty() && mediaSources.any { it.id == id }
    }
    if (preferredId != null) {
        return MediaSourceSelectionDecision(
            mediaSourceId = preferredId,
            reason = "initial-media-source",
        )
    }
    val rememberedMatch = resolveRememberedMediaSourceMatch(
        mediaSources = mediaSources,
        preference = rememberedPreference,
    )
    if (rememberedMatch != null) {
        return MediaSourceSelectionDecision(
            mediaSourceId = rememberedMatch.mediaSourceId,
            reason = rememberedMatch.reason,
        )
    }
    // The reason string records whether a remembered preference existed but failed to match, which
    // keeps that case apart from series with no memory at all.
    val fallbackId = chooseDefaultMediaSourceId(mediaSources, context)
        ?: mediaSources.firstOrNull()?.id
        ?: return null
    return MediaSourceSelectionDecision(
        mediaSourceId = fallbackId,
        reason = if (rememberedPreference != null) {
            "default-media-source-series-memory-miss"
        } else {
            "default-media-source"
        },
    )
}

/**
 * A remembered DEFAULT preference yields a non-null decision with a null index, so the fallback
 * chooser is consulted only when there is no memory or the remembered track cannot be matched
 * confidently.
 */
internal fun chooseSeriesAudioSelection(
    audioStreams: List<MediaStream>,
    rememberedPreference: SeriesAudioPreference?,
    preferLegacySafeAudio: Boolean,
): BootstrapTrackSelectionDecision? {
    val rememberedSelection = resolveRememberedAudioSelection(audioStreams, rememberedPreference)
    if (rememberedSelection != null) {
        return BootstrapTrackSelectionDecision(
            index = rememberedSelection.index,
            reason = rememberedSelection.reason,
        )
    }
    // preferLegacySafeAudio affects only this fallback path; a confident remembered match wins
    // regardless of it.
    val fallbackDecision = chooseDefaultAudioTrack(audioStreams, preferLegacySafeAudio)
        ?: return null
    return BootstrapTrackSelectionDecision(
        index = fallbackDecision.index,
        reason = fallbackDecision.reason,
    )
}

/**
 * As with audio, a remembered OFF preference produces a decision with a null index and skips the
 * preferredLanguage fallback.
 */
internal fun chooseSeriesSubtitleSelection(
    subtitleStreams: List<MediaStream>,
    rememberedPreference: SeriesSubtitlePreference?,
    preferredLanguage: String?,
): BootstrapTrackSelectionDecision? {
    val rememberedSelection = resolveRememberedSubtitleSelection(subtitleStreams, rememberedPreference)
    if (rememberedSelection != null) {
        return BootstrapTrackSelectionDecision(
            index = rememberedSelection.index,
            reason = rememberedSelection.reason,
        )
    }
    val fallbackDecision = chooseDefaultSubtitleTrack(subtitleStreams, preferredLanguage)
        ?: return null
    return BootstrapTrackSelectionDecision(
        index = fallbackDecision.index,
        reason = fallbackDecision.reason,
    )
}

/**
 * Returns null for no preference, an empty list, a best score under 40, or a top candidate that
 * fails the confidence check.
 */
internal fun resolveRememberedMediaSourceMatch(
    mediaSources: List<MediaSourceInfo>,
    preference: SeriesMediaSourcePreference?,
): RememberedMediaSourceMatch? {
    val rememberedPreference = preference ?: return null
    // maxByOrNull keeps the first of several equal scores, so on ties the earlier source in the
    // list wins.
    val bestMatch = mediaSources
        .mapIndexed { ordinal, mediaSource ->
            Triple(
                mediaSource,
                ordinal,
                scoreRememberedMediaSourceMatch(
                    mediaSource = mediaSource,
                    ordinal = ordinal,
                    preference = rememberedPreference,
                ),
            )
        }
        .maxByOrNull { it.third }
        ?: return null
    // Only the single best candidate is checked for confidence. If it fails, lower-scoring
    // candidates are not tried.
    if (bestMatch.third < MIN_MEDIA_SOURCE_MATCH_SCORE) return null
    if (
        !isConfidentRememberedMediaSourceMatch(
            mediaSource = bestMatch.first,
            ordinal = bestMatch.second,
            preference = rememberedPreference,
        )
    ) {
        return null
    }
    return RememberedMediaSourceMatch(
        mediaSourceId = bestMatch.first.id.orEmpty(),
        reason = "series-memory",
    )
}

/**
 * A DEFAULT preference returns at once with a null index, so no stream is scored.
 */
internal fun resolveRememberedAudioSelection(
    audioStreams: List<MediaStream>,
    preference: SeriesAudioPreference?,
): RememberedTrackSelection? {
    val rememberedPreference = preference ?: return null
    if (rememberedPreference.mode == SeriesAudioPreferenceMode.DEFAULT) {
        return RememberedTrackSelection(
            index = null,
            reason = "series-memory-default-audio",
        )
    }
    // Streams are paired with their list position so the ordinal bonus and the confidence check
    // see the same ordinal.
    val bestMatch = audioStreams
        .mapIndexed { ordinal, stream ->
            Triple(
                stream,
                ordinal,
                scoreRememberedAudioMatch(
                    stream = stream,
                    ordinal = ordinal,
                    preference = rememberedPreference,
                ),
            )
        }
        .maxByOrNull { it.third }
        ?: return null
    if (bestMatch.third < MIN_TRACK_MATCH_SCORE) return null
    if (
        !isConfidentRememberedAudioMatch(
            stream = bestMatch.first,
            ordinal = bestMatch.second,
            preference = rememberedPreference,
        )
    ) {
        return null
    }
    return RememberedTrackSelection(
        index = bestMatch.first.index,
        reason = "series-memory-audio",
    )
}

/**
 * An OFF preference short-circuits in the same way as DEFAULT for audio, returning a null index
 * without scoring.
 */
internal fun resolveRememberedSubtitleSelection(
    subtitleStreams: List<MediaStream>,
    preference: SeriesSubtitlePreference?,
): RememberedTrackSelection? {
    val rememberedPreference = preference ?: return null
    if (rememberedPreference.mode == SeriesSubtitlePreferenceMode.OFF) {
        return RememberedTrackSelection(
            index = null,
            reason = "series-memory-subtitle-off",
        )
    }
    val bestMatch = subtitleStreams
        .mapIndexed { ordinal, stream ->
            Triple(
                stream,
                ordinal,
                scoreRememberedSubtitleMatch(
                    stream = stream,
                    ordinal = ordinal,
                    preference = rememberedPreference,
                ),
            )
        }
        .maxByOrNull { it.third }
        ?: return null
    // Same gating as audio: threshold first, then the confidence check on the top candidate only.
    if (bestMatch.third < MIN_TRACK_MATCH_SCORE) return null
    if (
        !isConfidentRememberedSubtitleMatch(
            stream = bestMatch.first,
            ordinal = bestMatch.second,
            preference = rememberedPreference,
        )
    ) {
        return null
    }
    return RememberedTrackSelection(
        index = bestMatch.first.index,
        reason = "series-memory-subtitle",
    )
}

/**
 * Weights favour picture traits. A source matching the remembered video codec (42), dynamic range
 * (32) and resolution (24 + 24) scores 122. Each matching edition token adds 18, so two shared
 * tokens add 36.
 */
private fun scoreRememberedMediaSourceMatch(
    mediaSource: MediaSourceInfo,
    ordinal: Int,
    preference: SeriesMediaSourcePreference,
): Int {
    val videoStream = videoStreamFor(mediaSource)
    val audioStream = mediaSource.mediaStreams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
    var score = 0
    val currentPathHint = mediaSource.path.mediaSourcePathHint()
    // A folder hint counts only when both sides are equal and neither consists entirely of generic
    // or digit-only tokens, so a shared folder made only of such tokens earns nothing.
    val pathHintMatches = sameToken(preference.pathHint, currentPathHint) &&
        !preference.pathHint.isGenericMediaSourceHint() &&
        !currentPathHint.isGenericMediaSourceHint()
    val matchingEditionTokenCount = countMatchingEditionTokens(
        rememberedTokens = preference.editionTokens,
        path = mediaSource.path,
    )
    if (preference.ordinal == ordinal) score += 8
    if (sameToken(preference.container, mediaSource.container)) score += 12
    if (pathHintMatches) score += 28
    if (matchingEditionTokenCount > 0) score += 18 * matchingEditionTokenCount
    if (sameToken(preference.videoCodec, videoStream?.codec)) score += 42
    if (sameToken(preference.audioCodec, audioStream?.codec)) score += 24
    // Width and height are compared separately here, but the confidence check requires both to
    // match before it counts a resolution match.
    if (preference.width != null && preference.width == videoStream?.width) score += 24
    if (preference.height != null && preference.height == videoStream?.height) score += 24
    if (preference.bitDepth != null && preference.bitDepth == videoStream?.bitDepth) score += 12
    if (sameToken(preference.dynamicRange, detectVideoDynamicRange(videoStream).label)) score += 32
    return score
}

// A high score alone is not enough: at least one combination of matching fingerprint parts is required,
// and when edition tokens were remembered, at least one of them must match as well.
private fun isConfidentRememberedMediaSourceMatch(
    mediaSource: MediaSourceInfo,
    ordinal: Int,
    preference: SeriesMediaSourcePreference,
): Boolean {
    val videoStream = videoStreamFor(mediaSource)
    val audioStream = mediaSource.mediaStreams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
    val ordinalMatches = preference.ordinal == ordinal
    val containerMatches = sameToken(preference.container, mediaSource.container)
    val currentPathHint = mediaSource.path.mediaSourcePathHint()
    val pathHintMatches = sameToken(preference.pathHint, currentPathHint) &&
        !preference.pathHint.isGenericMediaSourceHint() &&
        !currentPathHint.isGenericMediaSourceHint()
    val matchingEditionTokenCount = countMatchingEditionTokens(
        rememberedTokens = preference.editionTokens,
        path = mediaSource.path,
    )
    val hasKnownEditionTokens = preference.editionTokens.any(String::isNotBlank)
    val videoCodecMatches = sameToken(preference.videoCodec, videoStream?.codec)
    val audioCodecMatches = sameToken(preference.audioCodec, audioStream?.codec)
    val resolutionMatches = preference.width != null &&
        preference.width == videoStream?.width &&
        preference.height != null &&
        preference.height == videoStream?.height
    val bitDepthMatches = preference.bitDepth != null && preference.bitDepth == videoStream?.bitDepth
    val dynamicRangeMatches = sameToken(preference.dynamicRange, detectVideoDynamicRange(videoStream).label)
    // Four alternative combinations are accepted. For example, matching codec and dynamic range
    // plus same container passes the first, and matching container, audio codec and bit depth
    // passes the third when edition tokens were remembered.
    val fingerprintMatches =
        (videoCodecMatches &&
            dynamicRangeMatches &&
            (resolutionMatches || audioCodecMatches || containerMatches || pathHintMatches)) ||
        (videoCodecMatches &&
            resolutionMatches &&
            (bitDepthMatches || audioCodecMatches || containerMatches || pathHintMatches)) ||
        (containerMatches &&
            audioCodecMatches &&
            (hasKnownEditionTokens || videoCodecMatches) &&
            (dynamicRangeMatches || resolutionMatches || bitDepthMatches)) ||
        (ordinalMatches &&
            videoCodecMatches &&
            (dynamicRangeMatches || resolutionMatches) &&
            (audioCodecMatches || containerMatches))
    return if (hasKnownEditionTokens) {
        matchingEditionTokenCount > 0 && fingerprintMatches
    } else {
        fingerprintMatches
    }
}

/**
 * For example, matching language (52), codec (34) and channels (18) at the same position (8)
 * scores 112 with no titles. An exact title match alone adds 140.
 */
private fun scoreRememberedAudioMatch(
    stream: MediaStream,
    ordinal: Int,
    preference: SeriesAudioPreference,
): Int {
    var score = 0
    if (preference.ordinal == ordinal) score += 8
    score += scoreNormalizedTitleMatch(preference.displayTitle, stream.displayTitle)
    if (sameLanguage(preference.language, stream.language)) score += 52
    if (sameToken(preference.codec, stream.codec)) score += 34
    if (preference.channels != null && preference.channels == stream.channels) score += 18
    return score
}

/**
 * Language alone is never sufficient. Without titles on either side it also needs a matching codec
 * or channel count. With titles it needs a title score of at least 24, which is two shared title
 * pieces or containment.
 */
private fun isConfidentRememberedAudioMatch(
    stream: MediaStream,
    ordinal: Int,
    preference: SeriesAudioPreference,
): Boolean {
    val ordinalMatches = preference.ordinal == ordinal
    val titleScore = scoreNormalizedTitleMatch(preference.displayTitle, stream.displayTitle)
    val languageMatches = sameLanguage(preference.language, stream.language)
    val codecMatches = sameToken(preference.codec, stream.codec)
    val channelsMatch = preference.channels != null && preference.channels == stream.channels
    val rememberedTitle = preference.displayTitle.normalizeDisplayTitle()
    val currentTitle = stream.displayTitle.normalizeDisplayTitle()
    val sharedFingerprintExists = codecMatches || channelsMatch
    val hasAnyTitle = rememberedTitle != null || currentTitle != null
    return when {
        // A title score of 90 or more means equal or containing titles, which is accepted even
        // when the language differs.
        titleScore >= 90 -> true
        languageMatches && !hasAnyTitle && sharedFingerprintExists -> true
        languageMatches && titleScore >= 24 && sharedFingerprintExists -> true
        else -> ordinalMatches && titleScore >= 90
    }
}

/**
 * Uses the same weights as audio, with forced (12) and external (14) flags in place of channels. A
 * flag stored as null never adds points.
 */
private fun scoreRememberedSubtitleMatch(
    stream: MediaStream,
    ordinal: Int,
    preference: SeriesSubtitlePreference,
): Int {
    var score = 0
    if (preference.ordinal == ordinal) score += 8
    score += scoreNormalizedTitleMatch(preference.displayTitle, stream.displayTitle)
    if (sameLanguage(preference.language, stream.language)) score += 52
    if (sameToken(preference.codec, stream.codec)) score += 34
    if (preference.isForced != null && preference.isForced == stream.isForced) score += 12
    if (preference.isExternal != null && preference.isExternal == stream.isExternal) score += 14
    return score
}

/**
 * Adds one rule beyond audio: a title overlap of a single piece (12) is enough when language,
 * codec, forced and external flags all match.
 */
private fun isConfidentRememberedSubtitleMatch(
    stream: MediaStream,
    ordinal: Int,
    preference: SeriesSubtitlePreference,
): Boolean {
    val ordinalMatches = preference.ordinal == ordinal
    val titleScore = scoreNormalizedTitleMatch(preference.displayTitle, stream.displayTitle)
    val languageMatches = sameLanguage(preference.language, stream.language)
    val codecMatches = sameToken(preference.codec, stream.codec)
    val forcedMatches = preference.isForced != null && preference.isForced == stream.isForced
    val externalMatches = preference.isExternal != null && preference.isExternal == stream.isExternal
    val rememberedTitle = preference.displayTitle.normalizeDisplayTitle()
    val currentTitle = stream.displayTitle.normalizeDisplayTitle()
    val additionalFingerprintMatches = codecMatches || forcedMatches || externalMatches
    val hasAnyTitle = rememberedTitle != null || currentTitle != null
    return when {
        titleScore >= 90 -> true
        languageMatches && !hasAnyTitle && additionalFingerprintMatches -> true
        languageMatches && titleScore >= 24 && additionalFingerprintMatches -> true
        languageMatches && externalMatches && forcedMatches && codecMatches && titleScore >= 12 -> true
        else -> ordinalMatches && titleScore >= 90
    }
}

/**
 * Equal normalized titles score 140 and titles where one contains the other score 90. Otherwise
 * each distinct remembered piece of two or more characters that also appears among the current
 * pieces adds 12. A missing title on either side scores 0.
 */
private fun scoreNormalizedTitleMatch(
    rememberedTitle: String?,
    streamTitle: String?,
): Int {
    val expectedTitle = rememberedTitle.normalizeDisplayTitle()
    val actualTitle = streamTitle.normalizeDisplayTitle()
    if (expectedTitle.isNullOrBlank() || actualTitle.isNullOrBlank()) return 0
    if (expectedTitle == actualTitle) return 140
    if (expectedTitle.contains(actualTitle) || actualTitle.contains(expectedTitle)) return 90
    val expectedTokens = expectedTitle.split(*charArrayOf()).filter { it.length >= 2 }.distinct()
    val actualTokens = actualTitle.split(*charArrayOf()).toSet()
    return expectedTokens.count { it in actualTokens } * 12
}

/**
 * Both sides pass through the same language normalization, and a missing language on either side
 * never matches.
 */
private fun sameLanguage(
    rememberedLanguage: String?,
    streamLanguage: String?,
): Boolean {
    val expectedLanguage = rememberedLanguage.normalizeLanguageToken() ?: return false
    val actualLanguage = streamLanguage.normalizeLanguageToken() ?: return false
    return actualLanguage == expectedLanguage
}

/**
 * Blank results become null so that sameLanguage and the captured preferences treat them as
 * unknown.
 */
private fun String?.normalizeLanguageToken(): String? = normalizeSubtitleLanguageCode(this)
    .takeIf { !it.isNullOrBlank() }

/**
 * Uses the same text normalization as track matching elsewhere and maps a blank result to null.
 */
private fun String?.normalizeDisplayTitle(): String? {
    val normalized = normalizeTrackMatchText(this)
    return normalized.takeIf { it.isNotBlank() }
}

/**
 * Trim plus US-locale lowercasing, so "HEVC " and "hevc" compare equal. Blank input becomes null.
 */
private fun String?.normalizeToken(): String? = this
    ?.trim()
    ?.lowercase(Locale.US)
    ?.takeIf { it.isNotEmpty() }

// Normalized name of the folder that contains the media file.
private fun String?.mediaSourcePathHint(): String? {
    // Backslashes are turned into forward slashes first so paths in either style are handled the
    // same way.
    val normalizedPath = this
        ?.replace('\\', '/')
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    val segments = normalizedPath.split(*charArrayOf()).filter { it.isNotBlank() }
    // With fewer than two segments there is no parent to take, so no hint is produced.
    if (segments.size < 2) return null
    val parentSegment = segments[segments.lastIndex - 1]
    return normalizeTrackMatchText(parentSegment).takeIf { it.isNotBlank() }
}

// Tokens from the last path segments and the file name, without generic and episode-specific ones.
private fun String?.mediaSourceEditionTokens(): Set<String> {
    // Returns an empty set for a null or blank path, so a source without a path contributes no
    // edition tokens.
    val normalizedPath = this
        ?.replace('\\', '/')
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return emptySet()
    val segments = normalizedPath.split(*charArrayOf()).filter { it.isNotBlank() }
    if (segments.isEmpty()) return emptySet()
    // The file name without its extension is added to the last two segments. Duplicates are then
    // collapsed by toSet.
    return (
        segments.takeLast(2) + segments.last().substringBeforeLast('.')
        )
        .flatMap { segment ->
            normalizeTrackMatchText(segment)
                .split(*charArrayOf())
                .filter { it.length >= 2 }
        }
        .map { it.lowercase(Locale.US) }
        .filterNot(::isGenericMediaSourceToken)
        .filterNot(::isLikelyEpisodeSpecificToken)
        .toSet()
}

/**
 * Remembered tokens are normalized again before comparison. Each distinct remembered token found
 * in the current path counts once, and the result is 0 when nothing was remembered.
 */
private fun countMatchingEditionTokens(
    rememberedTokens: List<String>,
    path: String?,
): Int {
    if (rememberedTokens.isEmpty()) return 0
    val expectedTokens = rememberedTokens
        .mapNotNull(String?::normalizeToken)
        .toSet()
    if (expectedTokens.isEmpty()) return 0
    val actualTokens = path.mediaSourceEditionTokens()
    return expectedTokens.count(actualTokens::contains)
}

/**
 * A null, blank or fully generic hint counts as generic, so it can never produce the path-hint
 * bonus.
 */
private fun String?.isGenericMediaSourceHint(): Boolean {
    val tokens = normalizeTrackMatchText(this)
        .split(*charArrayOf())
        .filter { it.isNotBlank() }
    if (tokens.isEmpty()) return true
    return tokens.all(::isGenericMediaSourceToken)
}

/**
 * Blank and all-digit tokens are treated as generic, for example "2" or "1080".
 */
private fun isGenericMediaSourceToken(token: String): Boolean {
    val normalized = token.trim().lowercase(Locale.US)
    if (normalized.isEmpty()) return true
    if (normalized.all(Char::isDigit)) return true
    return normalized in GENERIC_MEDIA_SOURCE_HINT_TOKENS
}

/**
 * Also treats all-digit tokens as episode-specific, and the part pattern catches "part1" through
 * "part999" but not "part1000".
 */
private fun isLikelyEpisodeSpecificToken(token: String): Boolean {
    val normalized = token.trim().lowercase(Locale.US)
    if (normalized.isEmpty()) return true
    if (normalized.all(Char::isDigit)) return true
    if (Regex("").matches(normalized)) return true
    if (Regex("").matches(normalized)) return true
    if (Regex("").matches(normalized)) return true
    if (Regex("part\\d{1,3}").matches(normalized)) return true
    return false
}

/**
 * Two missing values never count as a match, so fields that were not captured add no score and
 * never satisfy a confidence rule.
 */
private fun sameToken(rememberedValue: String?, currentValue: String?): Boolean {
    val expected = rememberedValue.normalizeToken() ?: return false
    val actual = currentValue.normalizeToken() ?: return false
    return expected == actual
}
