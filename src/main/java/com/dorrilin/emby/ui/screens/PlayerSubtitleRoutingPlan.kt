/*
 * Bundles the subtitle decisions for one playback: the chosen stream and codec, subtitle URLs per
 * format, format flags, and how the Exo player path should render them. It also derives whether a
 * text subtitle must be downloaded.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.MediaStream

internal data class PlayerSubtitleRoutingPlan(
    val selectedStream: MediaStream?,
    val selectedCodec: String,
    val selectedSubtitleUrlSrt: String?,
    val selectedSubtitleUrlVtt: String?,
    val selectedSubtitleUrlAss: String?,
    val selectedSubtitleUrlSup: String?,
    val vlcSubtitleUrl: String?,
    val isPgs: Boolean,
    val isBitmap: Boolean,
    val isAss: Boolean,
    val isExternalAss: Boolean,
    val isEmbeddedAss: Boolean,
    val isEmbeddedText: Boolean,
    val exoUseDirectAssRenderer: Boolean,
    val exoUseNativeTextRenderer: Boolean,
    val exoShowNativeSubtitleView: Boolean,
    val exoSubtitleSpecs: List<ExternalSubtitleSpec>,
) {
    /**
     * This is true only for a subtitle that is neither bitmap nor ASS and that the native text
     * renderer will not handle. For example, all three flags false gives true, and any one of them
     * true gives false.
     */
    val shouldDownloadTextSubtitleForExo: Boolean
        get() = !isBitmap && !isAss && !exoUseNativeTextRenderer
}
