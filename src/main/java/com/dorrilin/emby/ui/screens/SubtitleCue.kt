package com.dorrilin.emby.ui.screens

/**
 * Holds one subtitle cue's start and end times plus its text.
 */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
