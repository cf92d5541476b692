/*
 * Serializable record pairing a required name with an optional url, preview url, emoji and label.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoded input leave out any field except name.
 */
@Serializable
data class IconSearchItem(
    val name: String,
    val url: String? = null,
    val previewUrl: String? = null,
    val emoji: String? = null,
    val label: String? = null
)
