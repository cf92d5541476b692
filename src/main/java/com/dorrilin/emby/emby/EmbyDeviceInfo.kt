package com.dorrilin.emby.emby

/**
 * The client fields of the X-Emby-Authorization header.
 */
data class EmbyDeviceInfo(
    val client: String,
    val device: String,
    val deviceId: String,
    val version: String,
)
