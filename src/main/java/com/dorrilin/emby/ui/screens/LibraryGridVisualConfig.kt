/*
 * Poster aspect ratio, title line limit and focus behaviour for grid cards.
 */
package com.dorrilin.emby.ui.screens

internal data class LibraryGridVisualConfig(
    val aspectRatio: Float,
    val titleMaxLines: Int,
    val posterOwnsFocusFrame: Boolean,
    val bringEntireCardIntoViewOnFocus: Boolean
)
