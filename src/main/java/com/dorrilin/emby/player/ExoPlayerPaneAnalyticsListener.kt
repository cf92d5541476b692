/*
 * Listens to ExoPlayer analytics events and writes decoder start-up times, video format details
 * and large batches of dropped frames to AppLog under the "EXO" tag. On each video format change
 * it also passes the display-corrected frame size to the ASS subtitle handler. The only state kept
 * across callbacks is lastDroppedLogAtMs, which throttles dropped-frame logging between successive
 * calls.
 */
package com.dorrilin.emby.player

import android.os.SystemClock

import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener

import com.dorrilin.emby.diag.AppLog

import io.github.peerless2012.ass.media.AssHandler

import kotlin.math.roundToInt

/**
 * Diagnostic analytics listener attached to ExoPlayer.
 * Logs decoder init times, video format changes (including color metadata), and dropped frames.
 */
class ExoPlayerPaneAnalyticsListener(
    private val assHandler: AssHandler
) : AnalyticsListener {
    /**
     * Elapsed-realtime time, in ms, of the last logged dropped-frame batch; it is public and
     * mutable, and starting at 0 means the first batch that qualifies is normally logged.
     */
    var lastDroppedLogAtMs = 0L

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        AppLog.i("EXO", "videoDecoder=$decoderName initMs=$initializationDurationMs")
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        AppLog.i("EXO", "audioDecoder=$decoderName initMs=$initializationDurationMs")
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Keep the ASS renderer's video and storage size in sync with the display size of the video.
        val videoWidth = format.width
        val videoHeight = format.height
        // Dimensions of 0 or less (Format.NO_VALUE is -1) leave the subtitle size unchanged, but
        // the format line is still logged.
        if (videoWidth > 0 && videoHeight > 0) {
            // A missing or non-positive ratio is treated as square pixels.
            val pixelWidthHeightRatio =
                if (format.pixelWidthHeightRatio > 0f) format.pixelWidthHeightRatio else 1f
            // Only the width is scaled, for example 720 x 1.185 = 853.2, which rounds to 853;
            // coerceAtLeast keeps a tiny product from rounding to 0.
            val displayWidth = (videoWidth * pixelWidthHeightRatio).roundToInt().coerceAtLeast(1)
            // The renderer size and the storage size get the same corrected dimensions.
            assHandler.setVideoSize(displayWidth, videoHeight)
            syncAssRenderStorageSizeCompat(assHandler, displayWidth, videoHeight)
            AppLog.i("EXO", "assStorage(format)=${displayWidth}x${videoHeight} pixelRatio=$pixelWidthHeightRatio")
        }

        // colorInfo may be null, and its fields then log as "null".
        val colorInfo: ColorInfo? = format.colorInfo
        AppLog.i(
            "EXO",
            "videoFormatChanged mime=${format.sampleMimeType ?: ""} codecs=${format.codecs ?: ""} colorSpace=${colorInfo?.colorSpace} colorRange=${colorInfo?.colorRange} colorTransfer=${colorInfo?.colorTransfer}"
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        // Rate-limit dropped-frame logging.
        if (droppedFrames < 8) return
        val now = SystemClock.elapsedRealtime()
        // A batch of 120 or more always logs and restarts the 4 s window; a batch of 10 arriving 2
        // s after the last log is dropped.
        if (droppedFrames >= 120 || now - lastDroppedLogAtMs >= 4000L) {
            lastDroppedLogAtMs = now
            AppLog.i("EXO", "droppedFrames=$droppedFrames elapsedMs=$elapsedMs")
        }
    }
}
