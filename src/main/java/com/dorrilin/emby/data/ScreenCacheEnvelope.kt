/*
 * Serializable cache record holding the save time in milliseconds and the payload as untyped JSON.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ScreenCacheEnvelope(
    val savedAtMs: Long,
    val payload: JsonElement,
)
