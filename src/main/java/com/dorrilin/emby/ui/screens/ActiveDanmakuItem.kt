/*
 * Holds one danmaku entry's id, text, RGB color and pixel x/y position.
 */
package com.dorrilin.emby.ui.screens

data class ActiveDanmakuItem(
    val id: Long,
    val text: String,
    val colorRgb: Int,
    val xPx: Float,
    val yPx: Float
)
