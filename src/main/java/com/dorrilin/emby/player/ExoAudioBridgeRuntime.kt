package com.dorrilin.emby.player

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * VLC 音频桥接运行时：持有 LibVLC 实例及其 MediaPlayer。
 */
internal data class ExoAudioBridgeRuntime(
    val libVlc: LibVLC,
    val mediaPlayer: MediaPlayer,
)
