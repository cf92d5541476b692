package com.dorrilin.emby.ui.screens

/** Transient playback status glyph. */
internal enum class PlaybackStatusGlyphKind {
    /**
     * Entry order fixes ordinals, so reordering changes ordinal and compareTo results.
     */
    PLAY_RESUME,
    PAUSE_HINT,
}
