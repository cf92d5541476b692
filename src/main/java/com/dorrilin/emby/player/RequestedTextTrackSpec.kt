/*
 * Holds a nullable id, language, label and MIME type describing a requested text track.
 */
package com.dorrilin.emby.player

data class RequestedTextTrackSpec(
    val id: String?,
    val language: String?,
    val label: String?,
    val mimeType: String?,
)
