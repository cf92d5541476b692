package com.dorrilin.emby.ui.tv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * TV UI baseline: parent-safe margins (58 horizontal / 28 vertical),
 * content rows inset +8 from the parent safe area.
 */
object TvDesignTokens {
    /**
     * Parent safe area; rows add ChildContentOffset on top, so row content starts 58 + 8 = 66dp
     * from the left edge.
     */
    val ParentSafeHorizontal: Dp = 58.dp
    val ParentSafeVertical: Dp = 28.dp
    /** Inner inset for horizontal rows (cards/posters) inside parent safe area. */
    val ChildContentOffset: Dp = 8.dp
    val RowGap: Dp = 20.dp
    val ItemGap: Dp = 20.dp
    val BottomListPadding: Dp = 28.dp
    val FocusBorderWidth: Dp = 3.dp
    /** Horizontal poster card width. */
    val PosterWidth: Dp = 124.dp
    val PosterLandscapeWidth: Dp = 196.dp
    /** Sidebar nav tile size. */
    val NavCardWidth: Dp = 148.dp
    val NavCardHeight: Dp = 84.dp
    val GridMinCell: Dp = 144.dp
}
