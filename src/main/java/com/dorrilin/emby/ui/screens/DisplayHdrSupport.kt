/*
 * Records which HDR formats a display reports and whether those reports are reliable, with a text
 * summary.
 */
package com.dorrilin.emby.ui.screens

internal data class DisplayHdrSupport(
    val supportsHdr10: Boolean,
    val supportsHlg: Boolean,
    val supportsDolbyVision: Boolean,
    val capabilitiesReliable: Boolean,
) {
    /**
     * True if any format is supported, whatever capabilitiesReliable says.
     */
    val anyHdr: Boolean
        get() = supportsHdr10 || supportsHlg || supportsDolbyVision

    fun label(): String =
        "hdr10=$supportsHdr10 hlg=$supportsHlg dv=$supportsDolbyVision reliable=$capabilitiesReliable"
}
