/*
 * Carries an Emby HTTP status code and its response body.
 */
package com.dorrilin.emby.emby

class EmbyHttpException(
    val code: Int,
    val body: String,
) : Exception("Emby HTTP $code: $body")
