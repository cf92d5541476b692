/*
 * Decodes a danmaku settings reply with kotlinx.serialization; any missing field takes its
 * default, so an empty object reads as ok, disabled and visible.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteDanmakuSettingsResponse(
    val ok: Boolean = true,
    val enabled: Boolean = false,
    val visible: Boolean = true,
    val interfaceUrl: String = "",
    val message: String? = null,
    val error: String? = null,
)
