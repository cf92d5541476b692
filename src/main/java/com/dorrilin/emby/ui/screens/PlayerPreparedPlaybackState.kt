package com.dorrilin.emby.ui.screens

import androidx.media3.common.MediaItem
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import io.github.peerless2012.ass.media.type.AssRenderType

/**
 * 「准备阶段」得到的播放快照：媒体源、音轨/字幕轨的选择、渲染策略与 HDR 校正，
 * 以及 Exo / VLC 两条路径各自的字幕路由结果和 MP4 回退开关。
 */
internal data class PlayerPreparedPlaybackState(
    val titleText: String?,
    val mediaSource: MediaSourceInfo,
    val subtitleStreams: List<MediaStream>,
    val audioStreams: List<MediaStream>,
    val selectedAudioStream: MediaStream?,
    val selectedAudioCodec: String,
    val renderPolicy: VideoRenderPolicy,
    val hdrSmpteAutoCorrection: Boolean,
    val streamPlan: PlayerStreamPlan,
    val exoCanFallbackToMp4: Boolean,
    val exoUseMp4Fallback: Boolean,
    val subtitlePlan: PlayerSubtitleRoutingPlan,
    val vlcSubtitleUrl: String?,
    val vlcSubtitleReady: Boolean,
    val exoSubtitleConfigs: List<MediaItem.SubtitleConfiguration>,
    val exoDirectAssFilePath: String?,
    val vlcDirectAssFilePath: String?,
    val subtitleCues: List<SubtitleCue>,
    val selectedSubtitleIsBitmap: Boolean,
    val selectedSubtitleIsEmbeddedAss: Boolean,
    val exoShowNativeSubtitleView: Boolean,
    val exoAssRenderType: AssRenderType,
    val enableExoMp4Fallback: () -> Unit
)
