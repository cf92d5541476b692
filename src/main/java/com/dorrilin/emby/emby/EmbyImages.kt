/*
 * Builds image URLs under a server base URL for an item's primary, logo, thumb and backdrop
 * images. Each function appends the image path and a MaxWidth parameter. It adds tag and api_key
 * only when they are non-blank. The functions differ only in the image-type segment and, for
 * backdrops, an index segment.
 */
package com.dorrilin.emby.emby

import okhttp3.HttpUrl

object EmbyImages {
    fun itemPrimary(
        baseUrl: HttpUrl,
        itemId: String,
        tag: String?,
        maxWidth: Int,
        apiKey: String? = null,
    ): String {
        val builder = baseUrl.newBuilder()
            .addPathSegments("Items/$itemId/Images/Primary")
            .addQueryParameter("MaxWidth", maxWidth.toString())
        // A blank tag is left out rather than sent as an empty parameter.
        if (!tag.isNullOrBlank()) builder.addQueryParameter("tag", tag)
        // The key goes in the query string, so the URL alone carries the credential.
        if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
        return builder.build().toString()
    }

    fun itemLogo(
        baseUrl: HttpUrl,
        itemId: String,
        tag: String?,
        maxWidth: Int,
        apiKey: String? = null,
    ): String {
        val builder = baseUrl.newBuilder()
            .addPathSegments("Items/$itemId/Images/Logo")
            .addQueryParameter("MaxWidth", maxWidth.toString())
        // Same optional-parameter rules as the primary image.
        if (!tag.isNullOrBlank()) builder.addQueryParameter("tag", tag)
        if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
        return builder.build().toString()
    }

    fun itemThumb(
        baseUrl: HttpUrl,
        itemId: String,
        tag: String?,
        maxWidth: Int,
        apiKey: String? = null,
    ): String {
        val builder = baseUrl.newBuilder()
            .addPathSegments("Items/$itemId/Images/Thumb")
            .addQueryParameter("MaxWidth", maxWidth.toString())
        // Same optional-parameter rules as the primary image.
        if (!tag.isNullOrBlank()) builder.addQueryParameter("tag", tag)
        if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
        return builder.build().toString()
    }

    fun itemBackdrop(
        baseUrl: HttpUrl,
        itemId: String,
        tag: String?,
        maxWidth: Int,
        index: Int = 0,
        apiKey: String? = null,
    ): String {
        // index defaults to 0; index 2 gives .../Items/42/Images/Backdrop/2.
        val builder = baseUrl.newBuilder()
            .addPathSegments("Items/$itemId/Images/Backdrop/$index")
            .addQueryParameter("MaxWidth", maxWidth.toString())
        if (!tag.isNullOrBlank()) builder.addQueryParameter("tag", tag)
        if (!apiKey.isNullOrBlank()) builder.addQueryParameter("api_key", apiKey)
        return builder.build().toString()
    }
}
