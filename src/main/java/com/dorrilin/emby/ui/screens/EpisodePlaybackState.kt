/*
 * Three playback states for an episode: unwatched, in progress or completed.
 */
package com.dorrilin.emby.ui.screens

enum class EpisodePlaybackState {
    UNWATCHED,
    IN_PROGRESS,
    COMPLETED
}
