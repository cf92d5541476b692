/*
 * Image bytes paired with their MIME type, as cached and returned.
 */
package com.dorrilin.emby.data

internal data class RemotePosterPayload(
    val mimeType: String,
    val bytes: ByteArray,
)
