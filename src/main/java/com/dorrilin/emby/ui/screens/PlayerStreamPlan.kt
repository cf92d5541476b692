/*
 * Immutable stream settings for each player: URL, extension, MIME hint and audio bridge options
 * for the Exo path, and host overrides plus fallback URLs for the VLC path.
 */
package com.dorrilin.emby.ui.screens

data class PlayerStreamPlan(
    val sourceExt: String,
    val exoCanFallbackToMp4: Boolean,
    val exoExt: String,
    val exoEnableAudioSoftBridge: Boolean,
    val exoMimeTypeHint: String?,
    val vlcHostOverride: String?,
    val vlcHttpHostHeader: String?,
    val exoUrl: String,
    val exoAudioBridgeUrl: String?,
    val vlcUrl: String,
    val vlcFallbackUrls: List<String>,
)
