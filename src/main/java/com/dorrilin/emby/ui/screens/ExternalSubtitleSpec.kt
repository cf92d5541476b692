/*
 * Subtitle source whose URL and MIME type are required; id, language and label may be omitted.
 */
package com.dorrilin.emby.ui.screens

data class ExternalSubtitleSpec(
    val url: String,
    val mimeType: String,
    val id: String? = null,
    val language: String? = null,
    val label: String? = null
)
