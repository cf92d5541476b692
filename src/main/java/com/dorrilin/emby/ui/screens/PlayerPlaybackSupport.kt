/*
 * Works out how the player should handle a video's dynamic range, which media source to pick by
 * default, which audio streams fall into Dolby, DTS or bridge groups, and how to build stream URLs
 * and the playback payload. readDisplayHdrSupport and detectVideoDynamicRange feed
 * resolveVideoRenderPolicy and chooseDefaultMediaSourceId, and both paths consult
 * isLegacyHdrPipelineDevice to decide whether a display's HDR report can be believed. The
 * functions keep no state of their own. The only side effects are reading the display and build
 * properties and changing the window colour mode in setWindowColorMode.
 */
package com.dorrilin.emby.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Display
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.EmbyUrl
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.emby.PlaybackInfoResponse
import com.dorrilin.emby.player.PlayerEngine
import okhttp3.HttpUrl
import java.util.Locale
import java.util.UUID

/**
 * HDR_UNKNOWN counts as HDR-like too, so only a plain SDR range returns false.
 */
internal val SourceDynamicRange.isHdrLike: Boolean
    get() = this != SourceDynamicRange.SDR

/**
 * True only on a legacy HDR pipeline device whose capability report is reliable yet shows no HDR
 * support. Elsewhere an empty report is treated as unknown rather than as an SDR screen.
 */
internal fun shouldAssumeSdrSink(
    displaySupport: DisplayHdrSupport,
    legacyHdrPipelineDevice: Boolean,
): Boolean =
    legacyHdrPipelineDevice &&
        displaySupport.capabilitiesReliable &&
        !displaySupport.anyHdr

/**
 * The order of the checks matters. Non-HDR sources are never tone-mapped, and an assumed SDR sink
 * always is. An unreliable display is given the benefit of the doubt, so only a reliable display
 * without support for this source's range forces tone mapping.
 */
internal fun shouldForceHdrSourceToneMap(
    isHdrSource: Boolean,
    assumeSdrSink: Boolean,
    supportsSourceHdr: Boolean,
    displaySupport: DisplayHdrSupport,
): Boolean =
    when {
        !isHdrSource -> false
        assumeSdrSink -> true
        !displaySupport.capabilitiesReliable -> false
        else -> !supportsSourceHdr
    }

/**
 * Matches only when VLC is about to start from position zero, not yet playing, with a bitmap
 * subtitle stream selected. Once playback has begun or the position has moved, it returns false.
 */
internal fun shouldAutoSuspendBitmapSubtitleForVlcStartup(
    engine: PlayerEngine,
    selectedSubtitleIsBitmap: Boolean,
    selectedSubtitleStreamIndex: Int?,
    currentPositionMs: Long,
    isPlaying: Boolean,
): Boolean =
    engine == PlayerEngine.VLC &&
        selectedSubtitleIsBitmap &&
        selectedSubtitleStreamIndex != null &&
        currentPositionMs <= 0L &&
        !isPlaying

/**
 * A missing Activity or display, or any exception from reading HDR capabilities, results in an
 * empty type set. Such a result is marked unreliable.
 */
internal fun readDisplayHdrSupport(context: Context): DisplayHdrSupport {
    val activity = context.findActivity()
    val display = activity?.windowManager?.defaultDisplay
    val supportedTypes = runCatching {
        display?.hdrCapabilities?.supportedHdrTypes?.toSet() ?: emptySet()
    }.getOrDefault(emptySet())
    // HDR10+ is folded into HDR10 support.
    val supportsHdr10 = supportedTypes.contains(Display.HdrCapabilities.HDR_TYPE_HDR10) ||
        supportedTypes.contains(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS)
    val supportsHlg = supportedTypes.contains(Display.HdrCapabilities.HDR_TYPE_HLG)
    val supportsDolbyVision = supportedTypes.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION)
    // An empty capability list on legacy HDR pipelines is not trusted.
    val reliable = display != null &&
        (supportedTypes.isNotEmpty() || !isLegacyHdrPipelineDevice())
    return DisplayHdrSupport(
        supportsHdr10,
        supportsHlg,
        supportsDolbyVision,
        reliable,
    )
}

/**
 * Nullable fields become empty strings and are joined with spaces, then the whole string is
 * lowercased, so each keyword can match in any field. HLG is checked before HDR10, so a stream
 * carrying both kinds of tags is reported as HLG. For example, codec "hevc" with profile "Main 10"
 * and bitDepth 10 matches nothing in the first two lists. It then reaches the HEVC check, where
 * "main 10" yields HDR10.
 */
internal fun detectVideoDynamicRange(video: MediaStream?): SourceDynamicRange {
    if (video == null) return SourceDynamicRange.SDR
    if (isDolbyVisionStream(video)) return SourceDynamicRange.DOLBY_VISION
    // A missing bit depth is treated as 8, so streams without that field can only be HDR through
    // their text tags.
    val bitDepth = video.bitDepth ?: 8
    val joined = buildString {
        append(video.codec ?: "")
        append(' ')
        append(video.profile ?: "")
        append(' ')
        append(video.colorTransfer ?: "")
        append(' ')
        append(video.colorPrimaries ?: "")
        append(' ')
        append(video.colorSpace ?: "")
        append(' ')
        append(video.videoRange ?: "")
        append(' ')
        append(video.videoRangeType ?: "")
        append(' ')
        append(video.displayTitle ?: "")
    }.lowercase(Locale.US)
    if (listOf("hlg", "arib-std-b67").any { joined.contains(it) }) {
        return SourceDynamicRange.HLG
    }
    if (
        listOf(
            "hdr10+",
            "hdr10 plus",
            "hdr10",
            "hdr 10",
            "hdr-10",
            "st2084",
            "smpte2084",
            "pq",
            "bt2020",
            "bt.2020",
        ).any { joined.contains(it) }
    ) {
        return SourceDynamicRange.HDR10
    }
    // Of the keywords in this list, only the "main 10" spellings are new, because the others
    // already returned in the check above.
    if (bitDepth > 8 && listOf("hevc", "h265", "hvc1", "hev1").any { joined.contains(it) }) {
        if (
            listOf("main 10", "main10", "main-10", "bt2020", "bt.2020", "pq", "st2084", "smpte2084")
                .any { joined.contains(it) }
        ) {
            return SourceDynamicRange.HDR10
        }
    }
    // A deep-colour stream with no recognised HDR tag becomes HDR_UNKNOWN rather than SDR.
    return if (bitDepth > 8) SourceDynamicRange.HDR_UNKNOWN else SourceDynamicRange.SDR
}

/**
 * Trace for an HDR10 source on a non-legacy display that reliably reports HDR10: assumeSdrSink is
 * false, supportsSourceHdr is true, forceToneMap is false and obtainSdrDisplay is true. If the
 * same display reliably lacks HDR10 and Dolby Vision, forceToneMap becomes true and
 * obtainSdrDisplay false.
 */
internal fun resolveVideoRenderPolicy(context: Context, video: MediaStream?): VideoRenderPolicy {
    val display = readDisplayHdrSupport(context)
    val dynamicRange = detectVideoDynamicRange(video)
    val isHdrSource = dynamicRange.isHdrLike
    val assumeSdrSink = shouldAssumeSdrSink(display, isLegacyHdrPipelineDevice())
    val supportsSourceHdr = when (dynamicRange) {
        SourceDynamicRange.SDR -> false
        // Every HDR range is treated as unsupported once the sink is assumed to be SDR.
        SourceDynamicRange.DOLBY_VISION -> !assumeSdrSink && display.supportsDolbyVision
        SourceDynamicRange.HLG -> !assumeSdrSink && display.supportsHlg
        SourceDynamicRange.HDR10 ->
            !assumeSdrSink && (display.supportsHdr10 || display.supportsDolbyVision)
        SourceDynamicRange.HDR_UNKNOWN -> !assumeSdrSink && display.anyHdr
    }
    val forceToneMap = shouldForceHdrSourceToneMap(
        isHdrSource = isHdrSource,
        assumeSdrSink = assumeSdrSink,
        supportsSourceHdr = supportsSourceHdr,
        displaySupport = display,
    )
    // An unreliable display still counts here, so HDR output is attempted when support cannot be
    // confirmed.
    val obtainSdrDisplay =
        isHdrSource &&
            !forceToneMap &&
            !assumeSdrSink &&
            (supportsSourceHdr || !display.capabilitiesReliable)
    return VideoRenderPolicy(
        dynamicRange,
        display,
        assumeSdrSink,
        forceToneMap,
        obtainSdrDisplay,
        false,
        false,
    )
}

/**
 * Returns null for an empty list. Without a context, no display-based range adjustment is applied.
 * maxByOrNull keeps the first of several equal scores, and a null id on the winner falls back to
 * the first source's id.
 */
internal fun chooseDefaultMediaSourceId(
    sources: List<MediaSourceInfo>,
    context: Context? = null,
): String? {
    if (sources.isEmpty()) return null
    val display = context?.let { readDisplayHdrSupport(it) }
    // Higher is better: favours MP4/H.264/AAC and ranges the display can show, penalises resolution.
    fun score(info: MediaSourceInfo): Long {
        val video = info.mediaStreams.firstOrNull { it.type.equals("Video", ignoreCase = true) }
        val audio = info.mediaStreams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
        var v = 0L
        if ((info.container?.lowercase() ?: "") == "mp4") v += 200L
        if (video?.codec.equals("h264", ignoreCase = true)) v += 400L
        if (audio?.codec.equals("aac", ignoreCase = true)) v += 80L
        val range = detectVideoDynamicRange(video)
        if (display != null) {
            if (display.capabilitiesReliable) {
                v += when (range) {
                    SourceDynamicRange.SDR -> 120L
                    SourceDynamicRange.DOLBY_VISION ->
                        if (display.supportsDolbyVision) 180L else -900L
                    SourceDynamicRange.HLG ->
                        if (display.supportsHlg) 170L else -240L
                    SourceDynamicRange.HDR10 ->
                        if (display.supportsHdr10 || display.supportsDolbyVision) 160L else -220L
                    SourceDynamicRange.HDR_UNKNOWN ->
                        if (display.anyHdr) 90L else -120L
                }
            } else {
                v += when (range) {
                    SourceDynamicRange.SDR -> 110L
                    else -> 100L
                }
            }
        }
        // Deep colour costs 50 points even when the display supports it.
        if ((video?.bitDepth ?: 8) > 8) v -= 50L
        val w = (video?.width ?: 0).toLong()
        val h = (video?.height ?: 0).toLong()
        // Integer division by 1000 on the pixel count means resolution usually outweighs the codec
        // and range bonuses.
        v -= (w * h) / 1000L
        return v
    }
    return sources.maxByOrNull(::score)?.id ?: sources.first().id
}

/**
 * Case-insensitive substring match over codec, profile and display title.
 */
internal fun isDolbyVisionStream(video: MediaStream): Boolean {
    val merged = "${video.codec ?: ""} ${video.profile ?: ""} ${video.displayTitle ?: ""}"
    return listOf("dovi", "dvhe", "dvh1", "dolby vision")
        .any { merged.contains(it, ignoreCase = true) }
}

/**
 * Substring matching means "ac3" also matches "eac3", and a display title that mentions "dolby" or
 * "atmos" is enough on its own.
 */
internal fun isDolbyAudioStream(audio: MediaStream): Boolean {
    val merged = "${audio.codec ?: ""} ${audio.displayTitle ?: ""}"
    if (
        listOf("eac3", "ec-3", "truehd", "ac3", "mlp")
            .any { merged.contains(it, ignoreCase = true) }
    ) {
        return true
    }
    return listOf("dolby", "atmos").any { merged.contains(it, ignoreCase = true) }
}

/** TrueHD / MLP Dolby audio. */
internal fun isLegacyAudioBridgeDolbyStream(audio: MediaStream): Boolean {
    // Matches a subset of what isDolbyAudioStream accepts.
    val merged = "${audio.codec ?: ""} ${audio.displayTitle ?: ""}"
    return listOf("truehd", "mlp").any { merged.contains(it, ignoreCase = true) }
}

internal fun isDtsAudioStream(audio: MediaStream): Boolean {
    val merged = "${audio.codec ?: ""} ${audio.displayTitle ?: ""}"
    // Because "dts" is a plain substring, it already covers most of the longer variants.
    return listOf(
        "dts", "dca", "dts-hd", "dts hd", "dts_hd", "dtshd",
        "dts-ma", "dts ma", "master audio", "dts:x", "dtsx",
    ).any { merged.contains(it, ignoreCase = true) }
}

/**
 * Any Dolby or DTS stream counts, including the plain AC3 and EAC3 ones.
 */
internal fun isLegacyRiskyAudioStream(audio: MediaStream): Boolean =
    isDolbyAudioStream(audio) || isDtsAudioStream(audio)

/** TrueHD / MLP or DTS audio. */
internal fun isLegacyAudioBridgeStream(audio: MediaStream): Boolean =
    isLegacyAudioBridgeDolbyStream(audio) || isDtsAudioStream(audio)

/**
 * Common non-Dolby, non-DTS codecs; bridge streams are never preferred.
 */
internal fun isLegacyPreferredAudioStream(audio: MediaStream): Boolean {
    // The bridge check runs first, so a DTS or TrueHD track whose title also mentions "flac" is
    // still rejected.
    if (isLegacyAudioBridgeStream(audio)) return false
    val merged = "${audio.codec ?: ""} ${audio.displayTitle ?: ""}"
    return listOf("aac", "mp3", "mp2", "opus", "vorbis", "flac", "pcm", "alac")
        .any { merged.contains(it, ignoreCase = true) }
}

/**
 * The path is appended after the base URL's existing path segments. For example, an ext of "mkv"
 * with item "42" gives "Videos/42/stream.mkv", and a blank ext drops the extension. A host
 * override replaces only the host and keeps the scheme and port. Negative or null stream indices
 * are left out. api_key is added last, and only when it is non-blank.
 */
internal fun buildStreamMp4Url(
    baseUrl: HttpUrl,
    hostOverride: String?,
    itemId: String,
    mediaSourceId: String,
    playSessionId: String,
    deviceId: String,
    apiKey: String? = null,
    ext: String?,
    audioStreamIndex: Int? = null,
    subtitleStreamIndex: Int? = null,
): String {
    val builder = baseUrl.newBuilder()
    if (!hostOverride.isNullOrBlank()) builder.host(hostOverride)
    val finalPath = if (!ext.isNullOrBlank()) "Videos/$itemId/stream.$ext" else "Videos/$itemId/stream"
    builder.addPathSegments(finalPath)
        .addQueryParameter("MediaSourceId", mediaSourceId)
        .addQueryParameter("PlaySessionId", playSessionId)
        .addQueryParameter("DeviceId", deviceId)
    if (audioStreamIndex != null && audioStreamIndex >= 0) {
        builder.addQueryParameter("AudioStreamIndex", audioStreamIndex.toString())
    }
    if (subtitleStreamIndex != null && subtitleStreamIndex >= 0) {
        builder.addQueryParameter("SubtitleStreamIndex", subtitleStreamIndex.toString())
    }
    builder.addQueryParameter("Static", "true")
    if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
    return builder.build().toString()
}

/**
 * Returns the trimmed override only for plain HTTP URLs whose host is not already an IP address.
 * Returns null otherwise.
 */
internal fun resolveVlcHostOverride(baseUrl: HttpUrl, overrideIp: String?): String? {
    val override = overrideIp?.trim().orEmpty()
    if (override.isBlank()) return null
    if (EmbyUrl.isProbablyIpAddress(baseUrl.host)) return null
    if (baseUrl.isHttps) return null
    return override
}

/**
 * The notice text is set only when an override is given, the base URL is HTTPS and its host is not
 * an IP address. These are different conditions from those used by resolveVlcHostOverride.
 */
internal fun buildPlaybackPayload(
    baseUrl: HttpUrl,
    overrideIp: String?,
    itemId: String,
    itemName: String? = null,
    seriesName: String? = null,
    seriesId: String? = null,
    indexNumber: Int? = null,
    parentIndexNumber: Int? = null,
    runTimeTicks: Long? = null,
    apiKey: String,
    deviceId: String,
    playbackInfo: PlaybackInfoResponse,
): PlaybackPayload =
    PlaybackPayload(
        baseUrl,
        overrideIp,
        itemId,
        itemName,
        seriesName,
        seriesId,
        indexNumber,
        parentIndexNumber,
        runTimeTicks,
        apiKey,
        deviceId,
        playbackInfo.playSessionId?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", ""),
        playbackInfo.mediaSources,
        when {
            overrideIp.isNullOrBlank() -> null
            !baseUrl.isHttps -> null
            EmbyUrl.isProbablyIpAddress(baseUrl.host) -> null
            else -> "已启用 IP 覆盖（直连）"
        },
    )

/**
 * Walks the baseContext chain of ContextWrappers. Returns null when it reaches a context that is
 * neither a wrapper nor an Activity.
 */
internal fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

internal fun setWindowColorMode(
    activity: Activity?,
    targetMode: Int,
    reason: String,
) {
    // Does nothing when there is no Activity or window.
    val w = activity?.window ?: return
    runCatching {
        val attrs = w.attributes
        // This return leaves setWindowColorMode itself, because runCatching is inline. An
        // unchanged mode is therefore neither reapplied nor logged.
        if (attrs.colorMode == targetMode) return
        attrs.colorMode = targetMode
        w.attributes = attrs
        AppLog.i("Player", "windowColorMode=${windowColorModeLabel(targetMode)} reason=$reason")
    }.onFailure { e ->
        AppLog.w("Player", "windowColorMode apply failed: ${e.message}")
    }
}

/**
 * Modes not listed here are logged as their raw number.
 */
private fun windowColorModeLabel(mode: Int): String = when (mode) {
    ActivityInfo.COLOR_MODE_DEFAULT -> "DEFAULT"
    ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT -> "WIDE_COLOR_GAMUT"
    ActivityInfo.COLOR_MODE_HDR -> "HDR"
    else -> mode.toString()
}

/**
 * The manufacturer, model, device and hardware strings are lowercased together. The device counts
 * as legacy only at SDK 28 or lower and only when one of the listed substrings appears.
 */
internal fun isLegacyHdrPipelineDevice(): Boolean {
    val vendorHint = buildString {
        append(Build.MANUFACTURER.orEmpty())
        append(' ')
        append(Build.MODEL.orEmpty())
        append(' ')
        append(Build.DEVICE.orEmpty())
        append(' ')
        append(Build.HARDWARE.orEmpty())
    }.lowercase(Locale.US)
    return Build.VERSION.SDK_INT <= 28 && (
        vendorHint.contains("amlogic") ||
            vendorHint.contains("meson") ||
            vendorHint.contains("x96") ||
            vendorHint.contains("droidlogic")
    )
}

internal fun shouldEnableHdrSmpteCorrection(renderPolicy: VideoRenderPolicy): Boolean = false
