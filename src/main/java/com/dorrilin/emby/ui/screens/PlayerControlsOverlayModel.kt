/*
 * Bundles, as one immutable value, what a player controls overlay needs: visibility, title and
 * episode text, warning and error messages, transport, loading and network speed state, adjacent
 * episode ids, which buttons exist, the season's episodes and the playing item.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import okhttp3.HttpUrl

/**
 * As a data class, models with equal fields compare equal, and copy() can change individual
 * fields.
 */
internal data class PlayerControlsOverlayModel(
    val visible: Boolean,
    val controlsHiddenByBack: Boolean,
    val playbackSessionKey: String,
    val titleText: String?,
    val episodeTitleText: String?,
    val episodeCodeText: String?,
    val warningText: String?,
    val bitmapSubtitleWarningText: String?,
    val errorText: String?,
    val transportSnapshot: PlayerTransportSnapshot,
    val loadingTelemetry: PlayerLoadingTelemetry,
    val networkSpeedBytesPerSecond: Long,
    val supportsNetworkSpeed: Boolean,
    val prevEpisodeId: String?,
    val nextEpisodeId: String?,
    val hasSubtitleButton: Boolean,
    val hasAudioButton: Boolean,
    val hasVersionButton: Boolean,
    val hasDanmakuButton: Boolean,
    val showEpisodeShelf: Boolean,
    val seasonEpisodes: List<BaseItemDto>,
    val playingItemId: String,
    val baseUrl: HttpUrl
)
