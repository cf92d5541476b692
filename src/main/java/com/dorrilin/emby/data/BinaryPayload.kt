/*
 * Pairs raw bytes with their MIME type as one value.
 */
package com.dorrilin.emby.data

data class BinaryPayload(
    val mimeType: String,
    val bytes: ByteArray,
)
