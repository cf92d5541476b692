/*
 * Describes a vertical pixel span by its top, bottom, height and reserved bottom pixels.
 */
package com.dorrilin.emby.ui.screens

data class DanmakuViewport(
    val topPx: Int,
    val bottomPx: Int,
    val heightPx: Int,
    val reservedBottomPx: Int
)
