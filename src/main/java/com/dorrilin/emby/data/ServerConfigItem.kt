/*
 * Serializable server entry: only baseUrl is required; other fields default to null, bypassProxy
 * to false.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfigItem(
    val name: String? = null,
    val baseUrl: String,
    val overrideIp: String? = null,
    val icon: String? = null,
    val iconKey: String? = null,
    val bypassProxy: Boolean = false
)
