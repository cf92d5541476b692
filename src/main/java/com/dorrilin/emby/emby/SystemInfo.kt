/*
 * Carries the server's optional Id, ServerName and Version fields, as named in JSON.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SystemInfo(
    @SerialName("Id")
    val id: String? = null,
    @SerialName("ServerName")
    val serverName: String? = null,
    @SerialName("Version")
    val version: String? = null,
)
