/*
 * Pairs a loaded playback payload with its episode navigation so both come back as one result.
 */
package com.dorrilin.emby.ui.screens

data class PlayerSessionLoadResult(
    val payload: PlaybackPayload,
    val navigation: PlayerEpisodeNavigation,
)
