/*
 * Text for a resume banner, split into a title and a subtitle.
 */
package com.dorrilin.emby.ui.screens

internal data class ResumeBannerText(
    val title: String,
    val subtitle: String
)
