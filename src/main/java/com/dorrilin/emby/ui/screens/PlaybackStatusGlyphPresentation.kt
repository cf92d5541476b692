package com.dorrilin.emby.ui.screens

/** Status glyph paired with a nonce. */
internal data class PlaybackStatusGlyphPresentation(
    val kind: PlaybackStatusGlyphKind,
    val nonce: Int,
)
