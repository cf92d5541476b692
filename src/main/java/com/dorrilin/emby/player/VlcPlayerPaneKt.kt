/*
 * Chooses which VLC audio and subtitle tracks best fit a requested track spec, and turns off VLC's
 * own subtitle rendering. The requested-track resolvers go through the media's track list, up to
 * 24 entries. They score each track of the matching kind against the request and return the
 * winner's id only if it scores at least 60 and differs from the active track. A null result means
 * the current track should stay. Subtitle suppression finds the player's "disabled" subtitle id,
 * switches to it and logs the result.
 */
package com.dorrilin.emby.player

import com.dorrilin.emby.diag.AppLog
import java.util.Locale
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

private fun resolveRequestedVlcAudioTrackId(
    mediaRef: IMedia,
    trackNamesById: Map<Int, String>,
    requestedAudioTrack: RequestedAudioTrackSpec?,
    currentAudioTrackId: Int,
): Int? {
    // A request without an index yields null, even if its language, codec or title could match.
    val requested = requestedAudioTrack ?: return null
    if (requested.index == null) return null
    var bestMatch: IMedia.AudioTrack? = null
    var bestScore = Int.MIN_VALUE
    // If reading the count throws, it counts as zero tracks.
    val trackCount = runCatching { mediaRef.trackCount }.getOrDefault(0).coerceAtMost(24)
    repeat(trackCount) { index ->
        val track = runCatching { mediaRef.getTrack(index) }.getOrNull() as? IMedia.AudioTrack ?: return@repeat
        val score = scoreRequestedVlcAudioTrackMatch(track, trackNamesById[track.id], requested)
        // The comparison is strict, so on a tie the earliest track by index keeps the win.
        if (score > bestScore) {
            bestScore = score
            bestMatch = track
        }
    }
    // Some single matches clear the 60 threshold: a language match alone scores 80 and a codec
    // match alone scores 60. Channels plus two title tokens score 30 + 24 = 54 and fail.
    return bestMatch?.id
        ?.takeIf { bestScore >= 60 && it != currentAudioTrackId }
}

private fun scoreRequestedVlcAudioTrackMatch(
    track: IMedia.AudioTrack,
    trackName: String?,
    requestedAudioTrack: RequestedAudioTrackSpec,
): Int {
    // The weights add up independently. An id match (160), a language match (80) and a codec match
    // (60) give 300 before any title tokens.
    var score = 0
    if (requestedAudioTrack.index != null && track.id == requestedAudioTrack.index) {
        score += 160
    }
    val requestedLanguage = requestedAudioTrack.language
    if (requestedLanguage != null && track.language?.trim().equals(requestedLanguage.trim(), ignoreCase = true)) {
        score += 80
    }
    val requestedCodec = requestedAudioTrack.codec?.trim().orEmpty()
    if (requestedCodec.isNotEmpty() && track.codec.contains(requestedCodec, ignoreCase = true)) {
        score += 60
    }
    val requestedChannels = requestedAudioTrack.channels
    if (requestedChannels != null && requestedChannels > 0 && track.channels == requestedChannels) {
        score += 30
    }
    val normalizedRequestedTitle = requestedAudioTrack.displayTitle?.trim()?.lowercase(Locale.US).orEmpty()
    if (normalizedRequestedTitle.isNotEmpty()) {
        val candidateText = buildString {
            append(track.description.orEmpty())
            append(' ')
            append(trackName.orEmpty())
            append(' ')
            append(track.codec.orEmpty())
        }.lowercase(Locale.US)
        // Splits the title on non-alphanumeric runs and keeps up to four distinct tokens of three
        // or more characters. Each token found in the combined text adds 12. For "english 5.1
        // ac3", only "english" and "ac3" count.
        normalizedRequestedTitle
            .split(Regex("[^\\p{Alnum}]+"))
            .filter { it.length >= 3 }
            .distinct()
            .take(4)
            .forEach { token ->
                if (candidateText.contains(token)) {
                    score += 12
                }
            }
    }
    return score
}

private fun resolveDisabledVlcSubtitleTrackId(
    trackDescriptions: Array<MediaPlayer.TrackDescription>,
): Int {
    // Picks the first entry with a negative id or an off-style name. If there is none, it falls
    // back to -1.
    return trackDescriptions.firstOrNull {
        it.id < 0 ||
            it.name.equals("disable", ignoreCase = true) ||
            it.name.equals("disabled", ignoreCase = true) ||
            it.name.equals("off", ignoreCase = true) ||
            it.name.equals("none", ignoreCase = true)
    }?.id ?: -1
}

private fun suppressVlcNativeSubtitleTrack(
    mediaPlayer: MediaPlayer,
    reason: String,
): Boolean {
    val disabledTrackId =
        resolveDisabledVlcSubtitleTrackId(runCatching { mediaPlayer.spuTracks }.getOrNull() ?: emptyArray())
    val currentTrackId = runCatching { mediaPlayer.spuTrack }.getOrDefault(-1)
    // Nothing changes when no subtitle is active or the disabled track is already selected.
    if (currentTrackId < 0 || currentTrackId == disabledTrackId) {
        return false
    }
    // A throwing setSpuTrack counts as not applied, so the caller gets false.
    val applied = runCatching { mediaPlayer.setSpuTrack(disabledTrackId) }.getOrDefault(false)
    AppLog.w(
        "VLC",
        "textOverride suppress-native reason=$reason currentTrackId=$currentTrackId disabledTrackId=$disabledTrackId applied=$applied",
    )
    return applied
}

internal fun resolveNewlyAttachedVlcSubtitleTrackId(
    trackDescriptions: Array<MediaPlayer.TrackDescription>,
    previousTrackIds: Set<Int>,
    currentSubtitleTrackId: Int,
): Int? {
    // Keeps non-negative ids that were absent before the attach, in description order.
    val attachedTrackIds = trackDescriptions
        .mapNotNull { description ->
            description.id.takeIf { it >= 0 && it !in previousTrackIds }
        }
    // Prefers the last new id that is not the active one. If the active track is the only new one,
    // it is returned anyway. For previous {0,1}, ids -1,0,1,2,3 and current 3, the result is 2.
    return attachedTrackIds.lastOrNull { it != currentSubtitleTrackId } ?: attachedTrackIds.lastOrNull()
}

private fun resolveRequestedVlcSubtitleTrackId(
    mediaRef: IMedia,
    trackNamesById: Map<Int, String>,
    requestedSubtitleTrack: RequestedSubtitleTrackSpec?,
    currentSubtitleTrackId: Int,
): Int? {
    val requested = requestedSubtitleTrack ?: return null
    if (requested.index == null) return null
    var bestMatch: IMedia.SubtitleTrack? = null
    var bestScore = Int.MIN_VALUE
    val trackCount = runCatching { mediaRef.trackCount }.getOrDefault(0).coerceAtMost(24)
    repeat(trackCount) { index ->
        val track = runCatching { mediaRef.getTrack(index) }.getOrNull() as? IMedia.SubtitleTrack ?: return@repeat
        val score = scoreRequestedVlcSubtitleTrackMatch(track, trackNamesById[track.id], requested)
        if (score > bestScore) {
            bestScore = score
            bestMatch = track
        }
    }
    return bestMatch?.id
        ?.takeIf { bestScore >= 60 && it != currentSubtitleTrackId }
}

/**
 * Uses the same weights as audio for id, language and codec, but has no channel term. Title
 * matching here runs on normalized text and adds description-level bonuses.
 */
private fun scoreRequestedVlcSubtitleTrackMatch(
    track: IMedia.SubtitleTrack,
    trackName: String?,
    requestedSubtitleTrack: RequestedSubtitleTrackSpec,
): Int {
    var score = 0
    if (requestedSubtitleTrack.index != null && track.id == requestedSubtitleTrack.index) {
        score += 160
    }
    val requestedLanguage = requestedSubtitleTrack.language
    if (requestedLanguage != null && track.language?.trim().equals(requestedLanguage.trim(), ignoreCase = true)) {
        score += 80
    }
    val requestedCodec = requestedSubtitleTrack.codec?.trim().orEmpty()
    if (requestedCodec.isNotEmpty() && track.codec.contains(requestedCodec, ignoreCase = true)) {
        score += 60
    }
    val normalizedRequestedTitle = normalizeTrackMatchText(requestedSubtitleTrack.displayTitle)
    if (normalizedRequestedTitle.isNotEmpty()) {
        val normalizedTrackDescription = normalizeTrackMatchText(track.description)
        val candidateText = normalizeTrackMatchText(
            buildString {
                append(track.description.orEmpty())
                append(' ')
                append(trackName.orEmpty())
                append(' ')
                append(track.codec.orEmpty())
                append(' ')
                append(track.language.orEmpty())
            },
        )
        when {
            // The exact match is checked first, so a track earns 140 or 90, never both.
            normalizedTrackDescription == normalizedRequestedTitle -> score += 140
            normalizedTrackDescription.isNotEmpty() &&
                (
                    normalizedTrackDescription.contains(normalizedRequestedTitle) ||
                        normalizedRequestedTitle.contains(normalizedTrackDescription)
                ) -> score += 90
        }
        // Title tokens here are split on single spaces and need only two characters. Up to six of
        // them count, at 12 each.
        normalizedRequestedTitle
            .split(' ')
            .filter { it.length >= 2 }
            .distinct()
            .take(6)
            .forEach { token ->
                if (candidateText.contains(token)) {
                    score += 12
                }
            }
    }
    // A small bonus for external requests when VLC reports a name for this track id.
    if (requestedSubtitleTrack.isExternal && !trackName.isNullOrBlank()) {
        score += 8
    }
    return score
}

@Suppress("UNUSED_PARAMETER")
internal fun resolveVlcAudioOutputModule(
    legacyAmlogicDevice: Boolean,
): String? =
    // No audio output module is forced.
    null

/**
 * Returns false for every input, so no software-decode retry is requested.
 */
@Suppress("UNUSED_PARAMETER")
internal fun shouldRetryVlcWithSoftwareDecode(
    requestedDecodeMode: VlcDecodeMode,
    activeDecodeMode: VlcDecodeMode,
    softwareFallbackApplied: Boolean,
    legacyAmlogicDevice: Boolean,
): Boolean =
    false
