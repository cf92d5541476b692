/*
 * Serializable description of one remote source, with optional container, dimensions and bitrate.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSourceOption(
    val id: String,
    val label: String,
    val container: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val bitrate: Int? = null,
)
