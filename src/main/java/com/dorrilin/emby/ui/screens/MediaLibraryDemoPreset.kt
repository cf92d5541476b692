/*
 * Holds column count, safe and gap spacing, title and meta text sizes, and corner radius.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.unit.Dp

internal data class MediaLibraryDemoPreset(
    val cols: Int,
    val safe: Dp,
    val gap: Dp,
    val titleSizeSp: Int,
    val metaSizeSp: Int,
    val radius: Dp
)
