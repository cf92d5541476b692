/*
 * Groups an ExoPlayer with its AssHandler and DefaultTrackSelector so callers pass the three as
 * one value.
 */
package com.dorrilin.emby.player

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import io.github.peerless2012.ass.media.AssHandler

data class ExoRuntime(
    val player: ExoPlayer,
    val assHandler: AssHandler,
    val trackSelector: DefaultTrackSelector,
)
