/*
 * Reports a failed danmaku HTTP call, keeping its status code; the message includes only the
 * body's first 160 characters.
 */
package com.dorrilin.emby.danmaku

class DanmakuHttpException(
    val code: Int,
    body: String,
) : RuntimeException("danmaku http $code ${body.take(160)}")
