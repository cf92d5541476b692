/*
 * Builds libVLC option sets and startup policy decisions, and hosts a Compose pane that plays a
 * URL through a pooled libVLC runtime. Small pure helpers decide stall handling, subtitle
 * attachment, decoder flags and stall timeouts from the decode mode, the URL's host class and
 * whether the device matches the legacy Amlogic check. createLibVlcSafely loads the native
 * libraries first, then tries a full option list and falls back to a minimal one.
 * prewarmVlcRuntime and the pane both obtain runtimes through VlcRuntimePool; the pane builds a
 * MediaPlayer on the runtime, rebuilds media whenever the URL changes and returns the runtime to
 * the pool on disposal.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.dorrilin.emby.data.Socks5ProxyConfig
import kotlinx.coroutines.delay
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import com.dorrilin.emby.diag.AppLog
import java.util.Locale
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.interfaces.IMedia

/**
 * Produces a short label for log lines; any type other than the three listed falls back to its raw
 * value.
 */
private fun IMedia.Track.typeLabel(): String {
    return when (type) {
        IMedia.Track.Type.Audio -> "audio"
        IMedia.Track.Type.Video -> "video"
        IMedia.Track.Type.Text -> "subtitle"
        else -> "type=$type"
    }
}

/**
 * Example: HARDWARE with no fallback applied, a Playing event seen and lastVoutCount 0 gives true,
 * because no video output has appeared yet.
 */
fun shouldTreatVlcStartupAsStalled(
    activeDecodeMode: VlcDecodeMode,
    softwareFallbackApplied: Boolean,
    observedPlayingEvent: Boolean,
    lastVoutCount: Int,
    legacyAmlogicDevice: Boolean
): Boolean {
    if (legacyAmlogicDevice) {
        // Legacy Amlogic devices are never treated as stalled at startup.
        return false
    }
    // Software decoding, or hardware decoding that has already fallen back, is never reported as
    // stalled, so no further fallback is triggered from here.
    if (activeDecodeMode != VlcDecodeMode.HARDWARE || softwareFallbackApplied) {
        return false
    }
    return !observedPlayingEvent || lastVoutCount <= 0
}

fun shouldAttachVlcSubtitleSlave(
    legacyAmlogicDevice: Boolean,
    subtitleUrl: String?
): Boolean {
    val resolved = subtitleUrl.orEmpty().trim()
    if (resolved.isBlank()) {
        return false
    }
    if (!legacyAmlogicDevice) {
        return true
    }
    // Legacy Amlogic devices only attach subtitles that are not remote HTTP(S) URLs.
    return !isRemoteHttpUrl(resolved)
}

/**
 * Software mode clears both constructor flags; hardware mode sets the first and makes the second
 * the inverse of disableDirectRendering, so HARDWARE with disableDirectRendering true gives (true,
 * false).
 */
fun resolveVlcHardwareDecoderConfig(
    activeDecodeMode: VlcDecodeMode,
    disableDirectRendering: Boolean
): VlcHardwareDecoderConfig {
    return when (activeDecodeMode) {
        VlcDecodeMode.SOFTWARE -> VlcHardwareDecoderConfig(
            false,
            false
        )
        VlcDecodeMode.HARDWARE -> VlcHardwareDecoderConfig(
            true,
            !disableDirectRendering
        )
    }
}

/**
 * Passes the reason straight through to the pool, so callers outside this file can ask for idle
 * runtimes to be trimmed.
 */
fun trimIdleVlcRuntimes(reason: String) {
    VlcRuntimePool.trimIdle(reason)
}

private fun isLegacyAmlogicDevice(): Boolean {
    // The four build fields are joined with spaces and lowercased with Locale.US, so matching does
    // not depend on the device locale, and null fields become empty.
    val vendor = buildString {
        append(Build.MANUFACTURER ?: "").append(' ')
        append(Build.MODEL ?: "").append(' ')
        append(Build.DEVICE ?: "").append(' ')
        append(Build.HARDWARE ?: "")
    }.lowercase(Locale.US)
    // Both conditions must hold: API 28 or lower, and any of the four substrings anywhere in the
    // joined text.
    return Build.VERSION.SDK_INT <= 28 && (
        vendor.contains("amlogic")
            || vendor.contains("meson")
            || vendor.contains("x96")
            || vendor.contains("droidlogic")
        )
}

/**
 * A fresh list is built on every call and the device check runs each time. The minimal flag only
 * drops --avcodec-fast, and the decode mode only switches the avcodec-hw value.
 */
private fun buildVlcOptions(
    decodeMode: VlcDecodeMode,
    enableHdrSmpteCorrection: Boolean,
    minimal: Boolean
): List<String> {
    val out = ArrayList<String>(16)
    val legacyAmlogicDevice = isLegacyAmlogicDevice()
    val vlcAout = resolveVlcAudioOutputModule(legacyAmlogicDevice)
    // libVLC reads these caching values in milliseconds, for network and local-file inputs
    // respectively.
    out += "--network-caching=550"
    out += "--file-caching=550"
    out += "--clock-jitter=0"
    out += "--clock-synchro=0"
    // Auto-reconnect HTTP streams
    out += "--http-reconnect"
    // No passthrough: always decode audio to PCM
    out += "--no-spdif"
    out += "--audio-resampler=soxr"
    // The audio output module is added only when the resolver returns one; otherwise libVLC keeps
    // its default choice.
    if (vlcAout != null) {
        out += "--aout=$vlcAout"
    }
    out += "--audio-time-stretch"
    if (!minimal) {
        out += "--avcodec-fast"
    }
    // Hardware decoding is switched on or off through the avcodec-hw option.
    if (decodeMode == VlcDecodeMode.HARDWARE) {
        out += "--avcodec-hw=any"
    } else {
        out += "--avcodec-hw=none"
    }

    return out
}

/**
 * Lowercases first so "LOCALHOST" and "FE80:" match. Non-IPv4 local forms are loopback names,
 * ".local" names, link-local "fe80:" and fc/fd unique-local addresses.
 */
private fun isLanHost(hostRaw: String): Boolean {
    val host = hostRaw.lowercase(Locale.US)
    if (host.isBlank()) return false
    if (host == "localhost" || host == "::1") return true
    // The colon test keeps ordinary host names that happen to start with "fd" or "fc" from
    // counting as unique-local IPv6.
    if (host.endsWith(".local") || host.startsWith("fe80:") || (host.contains(':') && (host.startsWith("fd") || host.startsWith("fc")))) {
        return true
    }
    val parts = host.split('.')
    if (parts.size != 4) return false
    // toIntOrNull failing on any part returns false from the whole function, because map is inline
    // and the return leaves isLanHost.
    val nums = parts.map { it.toIntOrNull() ?: return false }
    val a = nums[0]
    val b = nums[1]
    return a == 10 ||
        a == 127 ||
        (a == 192 && b == 168) ||
        (a == 172 && b in 16..31)
}

fun isRemoteHttpUrl(value: String): Boolean {
    val lower = value.trim().lowercase(Locale.US)
    return lower.startsWith("http://") || lower.startsWith("https://")
}

private fun resolveVlcStartupCacheProfile(playUrl: String): VlcStartupCacheProfile {
    // A parse failure yields a null uri, which gives an empty scheme and host and therefore the
    // remote profile.
    val uri = runCatching { Uri.parse(playUrl) }.getOrNull()
    val scheme = uri?.scheme?.lowercase(Locale.US).orEmpty()
    val host = uri?.host.orEmpty()
    return when {
        scheme == "file" || scheme == "content" -> VlcStartupCacheProfile(250, 250)
        isLanHost(host) -> VlcStartupCacheProfile(320, 320)
        else -> VlcStartupCacheProfile(700, 620)
    }
}

fun resolveVlcStartupStallTimeoutMs(
    playUrl: String,
    legacyAmlogicDevice: Boolean = false
): Long {
    val cache = resolveVlcStartupCacheProfile(playUrl)
    val baseline = when {
        cache.networkCachingMs <= 250 -> 2600L
        cache.networkCachingMs <= 320 -> 3600L
        else -> 5200L
    }
    return if (legacyAmlogicDevice) {
        // On legacy devices every baseline is raised to 8400 ms, since all three baselines are
        // below it.
        baseline.coerceAtLeast(8400L)
    } else {
        baseline
    }
}

private fun resolveHdrPipelineProfiles(
    enableHdrSmpteCorrection: Boolean,
    hardwareDecode: Boolean,
    legacyAmlogic: Boolean
): List<VlcHdrPipelineProfile> {
    // When correction is disabled only a single profile with every flag false is returned.
    if (!enableHdrSmpteCorrection) {
        return listOf(VlcHdrPipelineProfile("off", false, false, false))
    }
    if (hardwareDecode && legacyAmlogic) {
        // In each enabled case the list runs from the most processing to a last entry with every
        // flag false.
        return listOf(
            VlcHdrPipelineProfile("legacy-vivid", true, true, false),
            VlcHdrPipelineProfile("legacy-vivid-safe", true, true, true),
            VlcHdrPipelineProfile("legacy-off", false, false, false)
        )
    }
    return listOf(
        VlcHdrPipelineProfile("tone-map", true, true, hardwareDecode),
        VlcHdrPipelineProfile("map-basic", true, false, false),
        VlcHdrPipelineProfile("off", false, false, false)
    )
}

internal fun createLibVlcSafely(
    context: Context,
    decodeMode: VlcDecodeMode,
    enableHdrSmpteCorrection: Boolean
): VlcInitResult {
    // LibVLC ends the whole process (System.exit) when its native libraries fail to load, so they
    // are loaded here first, in LibVLC's order, and a failure comes back as the init error.
    val nativeLoad = runCatching { listOf("c++_shared", "vlc", "vlcjni").forEach { System.loadLibrary(it) } }
    nativeLoad.exceptionOrNull()?.let { error ->
        AppLog.w("VLC", "native libraries not loaded: ${error.message}")
        return VlcInitResult(null, emptyList(), error)
    }
    // The first attempt uses the full option list; success returns immediately with that list
    // recorded in the result.
    val attempt1 = buildVlcOptions(decodeMode, enableHdrSmpteCorrection, minimal = false)
    val opts1 = attempt1.joinToString(" ")
    AppLog.i("VLC", "init attempt=1 decodeMode=$decodeMode options=$opts1")
    // LibVLC gets its own mutable copy, so the list stored in the result stays as built.
    val first = runCatching { LibVLC(context, attempt1.toMutableList()) }
    if (first.isSuccess) {
        return VlcInitResult(first.getOrNull(), attempt1, null)
    }
    val firstError = first.exceptionOrNull()
    // A blank or missing message falls back to the exception's simple class name so the log never
    // shows an empty reason.
    val firstMsg = firstError?.message?.takeIf { it.isNotBlank() } ?: firstError?.javaClass?.simpleName.orEmpty()
    AppLog.w("VLC", "init attempt=1 failed decodeMode=$decodeMode msg=$firstMsg")

    // Retry with the minimal option set.
    val attempt2 = buildVlcOptions(decodeMode, enableHdrSmpteCorrection, minimal = true)
    val opts2 = attempt2.joinToString(" ")
    AppLog.i("VLC", "init attempt=2 decodeMode=$decodeMode options=$opts2")
    val second = runCatching { LibVLC(context, attempt2.toMutableList()) }
    val secondError = second.exceptionOrNull()
    val secondMsg = secondError?.message?.takeIf { it.isNotBlank() } ?: secondError?.javaClass?.simpleName.orEmpty()
    if (secondError != null) {
        AppLog.w("VLC", "init attempt=2 failed decodeMode=$decodeMode msg=$secondMsg")
    }
    // On total failure the result carries the minimal option list and the second error, falling
    // back to the first error.
    return if (second.isSuccess) {
        VlcInitResult(second.getOrNull(), attempt2, null)
    } else {
        VlcInitResult(
            null,
            attempt2,
            secondError ?: firstError
        )
    }
}

fun prewarmVlcRuntime(
    context: Context,
    decodeMode: VlcDecodeMode,
    enableHdrSmpteCorrection: Boolean
) {
    // The application context is passed so the pooled runtime does not hold an Activity.
    val ctx = context.applicationContext
    val startAt = SystemClock.elapsedRealtime()
    val initResult = VlcRuntimePool.warm(ctx, decodeMode, enableHdrSmpteCorrection)
    // Elapsed time is clamped at zero before logging; the init result is only logged, never
    // returned.
    val costMs = (SystemClock.elapsedRealtime() - startAt).coerceAtLeast(0L)
    if (initResult.libVlc != null) {
        AppLog.i("VLC", "prewarm ok decodeMode=$decodeMode costMs=$costMs")
    } else {
        val msg = initResult.error?.message?.takeIf { it.isNotBlank() } ?: initResult.error?.javaClass?.simpleName.orEmpty()
        AppLog.w("VLC", "prewarm failed decodeMode=$decodeMode costMs=$costMs msg=$msg")
    }
}

// The VLC pane: takes a libVLC runtime from the pool, plays the url on a VLCVideoLayout and
// reports progress. When libVLC cannot start (for example, its native library does not load),
// the failure is reported through onPlaybackError and the pane stays black.
@Composable
fun VlcPlayerPane(
    url: String?,
    fallbackUrls: List<String>,
    subtitleUrl: String?,
    apiKey: String,
    requestedSubtitleTrack: RequestedSubtitleTrackSpec?,
    requestedAudioTrack: RequestedAudioTrackSpec?,
    vlcDecodeMode: VlcDecodeMode,
    socks5Proxy: Socks5ProxyConfig?,
    preferredHostHeader: String?,
    preferTextureOutput: Boolean,
    hdrSmpteAutoCorrection: Boolean,
    startFromAudioOnly: Int,
    modifier: Modifier = Modifier,
    onPlayerReady: (VlcPlayerController?) -> Unit,
    onPreparingChanged: () -> Unit,
    onBufferingChanged: (Boolean) -> Unit,
    onRenderedFirstFrame: () -> Unit,
    onPlaybackSpeedSample: (Long?) -> Unit,
    onProgress: (Long, Long, Long, Boolean) -> Unit,
    onEnded: () -> Unit,
    onPlaybackError: (String) -> Unit,
) {
    val context = LocalContext.current
    // The event listener and progress loop outlive recompositions, so they read these holders to
    // always call the newest callbacks without restarting.
    val onPlayerReadyLatest = rememberUpdatedState(onPlayerReady)
    val onProgressLatest = rememberUpdatedState(onProgress)
    val onEndedLatest = rememberUpdatedState(onEnded)
    val onPlaybackErrorLatest = rememberUpdatedState(onPlaybackError)
    val onRenderedFirstFrameLatest = rememberUpdatedState(onRenderedFirstFrame)
    val onBufferingChangedLatest = rememberUpdatedState(onBufferingChanged)
    // A runtime is acquired once per decode mode and HDR flag pair; changing either acquires a new
    // one, and the libVlc-keyed effect below releases the old one.
    val init = remember(vlcDecodeMode, hdrSmpteAutoCorrection) {
        VlcRuntimePool.acquire(context.applicationContext, vlcDecodeMode, hdrSmpteAutoCorrection)
    }
    val libVlc = init.libVlc
    if (libVlc == null) {
        val msg = init.error?.message?.takeIf { it.isNotBlank() } ?: init.error?.javaClass?.simpleName.orEmpty()
        // Keyed on init, so the failure is reported once per failed acquire rather than on every
        // recomposition, and the controller is cleared before the error is sent.
        LaunchedEffect(init) {
            AppLog.w("VLC", "libVLC 初始化失败: $msg")
            onPlayerReadyLatest.value(null)
            onPlaybackErrorLatest.value("VLC 初始化失败: $msg")
        }
        AndroidView(factory = CreateKeepOnBlackView, modifier = modifier, update = ConfigureKeepOnBlackView)
        return
    }
    // Layout and player are tied to the runtime, so a new runtime builds a fresh player and the
    // effect below releases the previous one.
    val layout = remember(libVlc) { VLCVideoLayout(context) }
    val player = remember(libVlc) { MediaPlayer(libVlc) }
    DisposableEffect(player) {
        onDispose { runCatching { player.release() } }
    }
    // Keyed on player and URL, so a URL change stops and detaches the current media and rebuilds
    // it on the same player. The listener is set before play so early events are not missed.
    DisposableEffect(player, url) {
        onPreparingChanged()
        player.setEventListener { event ->
            when (event.type) {
                // Reports true while buffering is below 100 percent and false once it reaches 100.
                MediaPlayer.Event.Buffering -> onBufferingChangedLatest.value(event.buffering < 100f)
                MediaPlayer.Event.Vout -> onRenderedFirstFrameLatest.value()
                MediaPlayer.Event.EndReached -> onEndedLatest.value()
                MediaPlayer.Event.EncounteredError -> onPlaybackErrorLatest.value("VLC 播放错误")
            }
        }
        // Views are attached before media is set; subtitles are enabled on the layout only when a
        // subtitle URL is present. A null url becomes an empty string.
        player.attachViews(layout, null, !subtitleUrl.isNullOrBlank(), preferTextureOutput)
        val media = Media(libVlc, Uri.parse(url.orEmpty()))
        player.media = media
        // The player keeps its own reference to the media, so the local reference is released
        // right after assignment.
        media.release()
        subtitleUrl?.takeIf { it.isNotBlank() }?.let { player.addSlave(0, Uri.parse(it), true) }
        player.play()
        // The controller's lambda returns true only once the player reports a positive length.
        onPlayerReadyLatest.value(VlcPlayerControllerImpl(player) { player.length > 0L })
        // The controller is cleared first so callers stop using the player before it is stopped
        // and detached; failures in either step are ignored.
        onDispose {
            onPlayerReadyLatest.value(null)
            runCatching { player.stop() }
            runCatching { player.detachViews() }
        }
    }
    DisposableEffect(libVlc) {
        onDispose { VlcRuntimePool.release(libVlc) }
    }
    LaunchedEffect(player) {
        while (true) {
            // Polls every 500 ms; negative time or length values are clamped to zero, the third
            // value is always 0, and the loop ends when the player changes or the pane leaves
            // composition.
            onProgressLatest.value(player.time.coerceAtLeast(0L), player.length.coerceAtLeast(0L), 0L, player.isPlaying)
            delay(500L)
        }
    }
    AndroidView(factory = { layout }, modifier = modifier)
}
