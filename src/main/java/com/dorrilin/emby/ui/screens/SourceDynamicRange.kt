package com.dorrilin.emby.ui.screens

/**
 * Pairs each dynamic-range kind with a lowercase label, including an unknown-HDR case.
 */
enum class SourceDynamicRange(val label: String) {
    SDR("sdr"),
    HDR10("hdr10-pq"),
    HLG("hlg"),
    DOLBY_VISION("dolby-vision"),
    HDR_UNKNOWN("hdr-unknown")
}
