/*
 * Defines the serializable envelope for exported server lists, tagged with a format name, a
 * version and the export time.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerConfigBundle(
    val format: String = "tvx.emby.server-config",
    val version: Int = 1,
    val exportedAtMs: Long = System.currentTimeMillis(),
    val servers: List<ServerConfigItem> = emptyList(),
)
