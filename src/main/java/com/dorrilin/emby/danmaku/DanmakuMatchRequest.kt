/*
 * Serializable request carrying the file name plus optional hash, size and duration; matchMode
 * defaults to "fileNameOnly" unless the caller sets another mode.
 */
package com.dorrilin.emby.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuMatchRequest(
    val fileName: String,
    val fileHash: String? = null,
    val fileSize: Long? = null,
    val videoDuration: Int? = null,
    val matchMode: String = "fileNameOnly",
)
