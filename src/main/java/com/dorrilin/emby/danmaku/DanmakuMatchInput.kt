/*
 * Collects what is known about a video file for matching; only the file name is required, size and
 * duration may be null.
 */
package com.dorrilin.emby.danmaku

data class DanmakuMatchInput(
    val fileName: String,
    val fileSize: Long? = null,
    val videoDurationSeconds: Int? = null,
)
