package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * Server entry with connection details and optional credentials; fields missing from the
 * serialized form fall back to the defaults below.
 */
@Serializable
data class LanServerDraft(
    val displayName: String? = null,
    val scheme: String = "http",
    val host: String = "",
    val port: Int = 8096,
    val path: String = "/emby",
    val overrideIp: String? = null,
    val username: String? = null,
    val password: String? = null,
    val iconCatalogUrl: String? = null,
    val iconKey: String? = null,
    val bypassProxy: Boolean = false
)
