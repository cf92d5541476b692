package com.dorrilin.emby.ui.screens

// How a source's video is rendered on this display, as resolveVideoRenderPolicy decides it.
internal data class VideoRenderPolicy(
    val sourceRange: SourceDynamicRange,
    val displaySupport: DisplayHdrSupport,
    val assumeSdrSink: Boolean,
    val forceSdrToneMap: Boolean,
    val requestHdrWindowMode: Boolean,
    val exoPreferTextureOutput: Boolean,
    val vlcPreferTextureOutput: Boolean,
)
