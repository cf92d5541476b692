/*
 * Groups the spacing, corner radius, widths, hero height and text sizes for a details screen
 * layout into one immutable value.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class, presets compare by value, and copy() can change single measurements while
 * keeping the rest.
 */
internal data class DetailsDemoPreset(
    val safe: Dp,
    val topInset: Dp,
    val gap: Dp,
    val heroHeight: Dp,
    val titleSize: TextUnit,
    val metaSize: TextUnit,
    val bodySize: TextUnit,
    val chipSize: TextUnit,
    val radius: Dp,
    val posterWidth: Dp,
    val versionCardWidth: Dp,
    val episodeThumbWidth: Dp,
)
