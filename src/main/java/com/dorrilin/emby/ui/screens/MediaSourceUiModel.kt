/*
 * Holds five preformatted display strings that describe one media source for the UI.
 */
package com.dorrilin.emby.ui.screens

internal data class MediaSourceUiModel(
    val sourceLabel: String,
    val formatLabel: String,
    val resolutionLabel: String,
    val fileSizeLabel: String,
    val bitrateLabel: String
)
