package com.dorrilin.emby.data

import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.player.VlcDecodeMode
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored settings that lack a newer field still decode, and that
 * field takes its default. deviceId gets a fresh random UUID whenever it is absent from the stored
 * data, so it stays the same across launches only once written back. Adding fields without
 * defaults breaks decoding of existing settings.
 */
@Serializable
data class AppSettings(
    /** A random, app-generated device id — NOT the ANDROID_ID. */
    val deviceId: String = UUID.randomUUID().toString(),
    val servers: List<StoredServer> = emptyList(),
    val session: StoredSession? = null,
    /** Stored sessions keyed by server. */
    val sessionsByServer: Map<String, StoredSession> = emptyMap(),
    val preferredPlayer: PlayerEngine = PlayerEngine.EXO,
    val exoAudioPreferSoftware: Boolean = false,
    val vlcDecodeMode: VlcDecodeMode = VlcDecodeMode.HARDWARE,
    val preferredSubtitleLanguage: String? = null,
    val preferredAudioLanguage: String? = null,
    /** Written by the settings' update lambdas (audio output, language mapping, transcode reset); nothing reads them. */
    val vlcAudioOutput: String = "",
    val useLangMapping: Boolean = false,
    val transcodeEnabled: Boolean = false,
    val transcodeProfile: String = "",
    val transcodeMaxHeight: Int = 1080,
    val transcodeVideoCodec: String? = null,
    val transcodeAudioCodec: String? = null,
    val diagnosticLoggingEnabled: Boolean = false,
    val maxCacheMb: Int = 256,
    val remoteControlEnabled: Boolean = true,
    val remoteControlToken: String = "",
    val remoteControlPort: Int = 18888,
    /** SOCKS5 proxy settings. */
    val socks5Enabled: Boolean = false,
    val socks5Host: String = "",
    val socks5Port: Int = 1080,
    val socks5Username: String? = null,
    val socks5Password: String? = null,
    /** Catalog URL for server icons. */
    val serverIconCatalogUrl: String? = null,
    /** Home carousel views the user has disabled, keyed by server. */
    val carouselDisabledViewsByServer: Map<String, Set<String>> = emptyMap(),
    val librarySortByKey: Map<String, LibrarySortPreference> = emptyMap(),
    /** Per-series playback preferences (see SeriesPlaybackPreference). */
    val seriesPlaybackPreferenceByKey: Map<String, SeriesPlaybackPreference> = emptyMap(),
    /** Danmaku source settings. */
    val danmakuSource: DanmakuSourceSettings = DanmakuSourceSettings(),
    /** Danmaku on-screen display settings. */
    val danmakuDisplay: DanmakuDisplaySettings = DanmakuDisplaySettings(),
)
