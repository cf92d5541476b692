/*
 * Bundles fixed display options for a card: focus-frame and scroll-into-view flags, title and
 * subtitle line limits and alignment, and a marquee flag.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.text.style.TextAlign

internal data class DetailsShowcaseCardBehavior(
    val posterOwnsFocusFrame: Boolean,
    val bringEntireCardIntoViewOnFocus: Boolean,
    val titleMaxLines: Int,
    val subtitleMaxLines: Int,
    val titleTextAlign: TextAlign,
    val subtitleTextAlign: TextAlign,
    val marqueeTitleWhenFocused: Boolean
)
