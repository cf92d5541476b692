/*
 * Holds the fields describing a requested subtitle track, including whether it is external.
 */
package com.dorrilin.emby.player

data class RequestedSubtitleTrackSpec(
    val index: Int?,
    val language: String?,
    val displayTitle: String?,
    val codec: String?,
    val isExternal: Boolean,
)
