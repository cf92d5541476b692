/*
 * Forwards ExoPlayer events for one playback pane to callbacks held in Compose `State`, so each
 * event calls whatever lambda is current at that moment. Three `MutableState` flags are shared
 * with the owner: errors are reported once, the ended event once per entry into ENDED, and the
 * first frame is marked as rendered. Changes in state, loading and playing each push the same four
 * values to the nullable state callback. On track changes, a requested audio override is tried
 * first, then a subtitle override; if neither is applied, the selected audio, text and video
 * formats are logged.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import io.github.peerless2012.ass.media.AssHandler
import kotlin.math.roundToInt

/**
 * The lambdas are wrapped in `State` and read at call time, so the owner can swap callbacks
 * without registering a new listener; the requested track specs and flags are fixed for the life
 * of the instance.
 */
internal class ExoPlayerPaneListener(
    private val onErrorLatest: State<((String) -> Unit)>,
    private val startupFailureReported: MutableState<Boolean>,
    private val onPlaybackEndedLatest: State<(() -> Unit)>,
    private val player: ExoPlayer,
    private val onPlaybackStateChangedLatest: State<((Int, Boolean, Boolean, Boolean) -> Unit)?>,
    private val playbackEndedReported: MutableState<Boolean>,
    private val onPlaybackHealthyLatest: State<(() -> Unit)>,
    private val onRenderedFirstFrameLatest: State<(() -> Unit)>,
    private val renderedFirstFrame: MutableState<Boolean>,
    private val assHandler: AssHandler,
    private val trackSelector: DefaultTrackSelector,
    private val requestedAudioTrack: RequestedAudioTrackSpec?,
    private val subtitleSelectionRequested: Boolean,
    private val requestedSubtitleTrack: RequestedTextTrackSpec?,
    private val shouldUseAudioBridge: Boolean
) : Player.Listener {
        /**
         * Only the first error is reported: once the shared flag is true, later errors are dropped
         * until the owner clears it.
         */
        override fun onPlayerError(error: PlaybackException) {
            if (startupFailureReported.value) return
            startupFailureReported.value = true
            onErrorLatest.value(buildExoErrorMessage(error))
        }

        /**
         * Ended is reported once per entry into ENDED; for example ENDED, then BUFFERING (flag
         * reset), then ENDED again fires the ended callback twice in total.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                if (!playbackEndedReported.value) {
                    playbackEndedReported.value = true
                    onPlaybackEndedLatest.value.invoke()
                }
            } else if (playbackEndedReported.value) {
                // Playback moved away from ended state, allow a
                // future single "ended" callback.
                playbackEndedReported.value = false
            }
            // States outside the four known constants are logged as their raw integer.
            val stateName = when (playbackState) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> playbackState.toString()
            }
            com.dorrilin.emby.diag.AppLog.i("EXO", "state=$stateName isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady}")
            // The arguments are, in order: state, loading, playing and playWhenReady. Each getter
            // is wrapped in runCatching, so a getter that throws reports false rather than
            // breaking the listener; a null callback skips the call.
            onPlaybackStateChangedLatest.value?.invoke(
                playbackState,
                runCatching { player.isLoading }.getOrDefault(false),
                runCatching { player.isPlaying }.getOrDefault(false),
                runCatching { player.playWhenReady }.getOrDefault(false)
            )
        }

        /**
         * The event's own `isPlaying` value is passed instead of reading it back from the player,
         * and the other three values fall back to IDLE or false if their getters throw.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            com.dorrilin.emby.diag.AppLog.i("EXO", "isPlaying=$isPlaying pos=${player.currentPosition}")
            onPlaybackStateChangedLatest.value?.invoke(
                runCatching { player.playbackState }.getOrDefault(Player.STATE_IDLE),
                runCatching { player.isLoading }.getOrDefault(false),
                isPlaying,
                runCatching { player.playWhenReady }.getOrDefault(false)
            )
            // Health is signaled only on the change into playing, not when playback stops.
            if (isPlaying) {
                onPlaybackHealthyLatest.value.invoke()
            }
        }

        /**
         * Same argument order as the other calls, with the event's loading value in the second
         * slot.
         */
        override fun onIsLoadingChanged(isLoading: Boolean) {
            onPlaybackStateChangedLatest.value?.invoke(
                runCatching { player.playbackState }.getOrDefault(Player.STATE_IDLE),
                isLoading,
                runCatching { player.isPlaying }.getOrDefault(false),
                runCatching { player.playWhenReady }.getOrDefault(false)
            )
        }

        /**
         * The flag is set before any callback runs, so callbacks that read it already see true.
         */
        override fun onRenderedFirstFrame() {
            renderedFirstFrame.value = true
            com.dorrilin.emby.diag.AppLog.i("EXO", "renderedFirstFrame")
            onRenderedFirstFrameLatest.value.invoke()
            onPlaybackStateChangedLatest.value?.invoke(
                runCatching { player.playbackState }.getOrDefault(Player.STATE_IDLE),
                runCatching { player.isLoading }.getOrDefault(false),
                runCatching { player.isPlaying }.getOrDefault(false),
                runCatching { player.playWhenReady }.getOrDefault(false)
            )
            // Health is signaled on the first frame even if the player is not yet reported as
            // playing.
            onPlaybackHealthyLatest.value.invoke()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Sizes with a zero or negative side, such as an unknown size, leave the subtitle
            // renderer's size unchanged.
            if (videoSize.width <= 0 || videoSize.height <= 0) return
            // Scale the storage width by the pixel aspect ratio so non-square pixels render correctly.
            val pixelRatio = videoSize.pixelWidthHeightRatio.takeIf { it > 0f } ?: 1f
            // A non-positive ratio falls back to 1. For example, 720x576 with ratio 1.4222 gives
            // 1023.98, which rounds to a storage width of 1024; the result is never below 1.
            val storageWidth = (videoSize.width * pixelRatio).roundToInt().coerceAtLeast(1)
            assHandler.setVideoSize(storageWidth, videoSize.height)
            // The same size goes both to the handler's setter and to the compat helper, so both
            // receive identical dimensions.
            syncAssRenderStorageSizeCompat(assHandler, storageWidth, videoSize.height)
            com.dorrilin.emby.diag.AppLog.i(
                "EXO",
                "videoSize=${videoSize.width}x${videoSize.height} pixelRatio=$pixelRatio assStorage=${storageWidth}x${videoSize.height}"
            )
        }

        /**
         * Audio is checked before subtitles; when an audio override is applied, the subtitle
         * override is not tried and nothing is summarized in this call.
         */
        override fun onTracksChanged(tracks: Tracks) {
            if (ensureRequestedAudioTrackSelected(trackSelector, tracks, requestedAudioTrack)) {
                com.dorrilin.emby.diag.AppLog.w(
                    "EXO",
                    "audioOverride applied index=${requestedAudioTrack?.index ?: -1} lang=${requestedAudioTrack?.language.orEmpty()} codec=${requestedAudioTrack?.codec.orEmpty()}"
                )
                return
            }
            // The subtitle override is tried only when subtitle selection was requested, even if a
            // subtitle spec is present.
            if (subtitleSelectionRequested &&
                ensureRequestedTextTrackSelected(trackSelector, tracks, requestedSubtitleTrack)
            ) {
                com.dorrilin.emby.diag.AppLog.w(
                    "EXO",
                    "textOverride applied id=${requestedSubtitleTrack?.id.orEmpty()}"
                )
                return
            }
            // A summary left null means no selected track of that type was found; if several
            // tracks of one type are selected, the last one visited overwrites the earlier ones.
            var audioSummary: String? = null
            var subtitleSummary: String? = null
            var videoSummary: String? = null
            tracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    for (i in 0 until group.length) {
                        if (group.isTrackSelected(i)) {
                            val f = group.getTrackFormat(i)
                            audioSummary =
                                "mime=${f.sampleMimeType.orEmpty()} codecs=${f.codecs.orEmpty()} " +
                                    "lang=${f.language.orEmpty()} ch=${f.channelCount} sr=${f.sampleRate}"
                        }
                    }
                }
            }
            tracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_TEXT) {
                    for (i in 0 until group.length) {
                        if (group.isTrackSelected(i)) {
                            val f = group.getTrackFormat(i)
                            subtitleSummary = "mime=${f.sampleMimeType.orEmpty()} lang=${f.language.orEmpty()}"
                        }
                    }
                }
            }
            tracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_VIDEO) {
                    for (i in 0 until group.length) {
                        if (group.isTrackSelected(i)) {
                            val f = group.getTrackFormat(i)
                            // Known color constants are given readable names, other values show as
                            // their integer, and a format without color info gives an empty
                            // string.
                            val medianoteCs =
                                when (f.colorInfo?.colorSpace) {
                                    C.COLOR_SPACE_BT709 -> "BT709"
                                    C.COLOR_SPACE_BT601 -> "BT601"
                                    C.COLOR_SPACE_BT2020 -> "BT2020"
                                    else -> f.colorInfo?.colorSpace?.toString().orEmpty()
                                }
                            // Range follows the same scheme: FULL, LIMITED, a raw integer, or
                            // empty when color info is absent.
                            val medianoteRange =
                                when (f.colorInfo?.colorRange) {
                                    C.COLOR_RANGE_FULL -> "FULL"
                                    C.COLOR_RANGE_LIMITED -> "LIMITED"
                                    else -> f.colorInfo?.colorRange?.toString().orEmpty()
                                }
                            // ST2084 is labelled PQ; any other transfer value is logged
                            // numerically.
                            val medianoteTransfer =
                                when (f.colorInfo?.colorTransfer) {
                                    C.COLOR_TRANSFER_SDR -> "SDR"
                                    C.COLOR_TRANSFER_ST2084 -> "PQ(ST2084)"
                                    C.COLOR_TRANSFER_HLG -> "HLG"
                                    C.COLOR_TRANSFER_GAMMA_2_2 -> "GAMMA_2_2"
                                    else -> f.colorInfo?.colorTransfer?.toString().orEmpty()
                                }
                            videoSummary =
                                "mime=${f.sampleMimeType.orEmpty()} codecs=${f.codecs.orEmpty()} " +
                                    "colorSpace=$medianoteCs colorRange=$medianoteRange colorTransfer=$medianoteTransfer"
                        }
                    }
                }
            }
            // When the audio bridge is in use, a missing audio selection is logged at info level
            // rather than as a warning.
            if (audioSummary == null) {
                if (shouldUseAudioBridge) {
                    com.dorrilin.emby.diag.AppLog.i("EXO", "tracksChanged: no audio selected reason=audio-bridge")
                } else {
                    com.dorrilin.emby.diag.AppLog.w("EXO", "tracksChanged: no audio selected")
                }
            } else {
                com.dorrilin.emby.diag.AppLog.i("EXO", "tracksChanged: audioSelected $audioSummary")
            }
            // A missing subtitle selection is always logged at info level.
            if (subtitleSummary == null) {
                com.dorrilin.emby.diag.AppLog.i("EXO", "tracksChanged: no subtitle selected")
            } else {
                com.dorrilin.emby.diag.AppLog.i("EXO", "tracksChanged: subtitleSelected $subtitleSummary")
            }
            // A missing video selection is always logged as a warning.
            if (videoSummary == null) {
                com.dorrilin.emby.diag.AppLog.w("EXO", "tracksChanged: no video selected")
            } else {
                com.dorrilin.emby.diag.AppLog.i("EXO", "tracksChanged: videoSelected $videoSummary")
            }
        }
    }
