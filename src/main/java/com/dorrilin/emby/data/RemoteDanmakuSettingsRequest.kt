/*
 * Optional danmaku settings sent remotely; keys missing from the JSON deserialize as null.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteDanmakuSettingsRequest(
    val interfaceUrl: String? = null,
    val enabled: Boolean? = null,
    val visible: Boolean? = null
)
