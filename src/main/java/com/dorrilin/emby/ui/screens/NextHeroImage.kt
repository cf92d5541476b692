/*
 * Enqueues a Coil request for the next hero image without awaiting its result; null or blank URLs
 * skip loading entirely.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest

private suspend fun loadNextHeroImage(
    nextHeroUrl: String?,
    imageLoader: ImageLoader,
    appContext: Context,
) {
    // A blank string such as "  " returns early, like null.
    val url = nextHeroUrl?.takeIf { it.isNotBlank() } ?: return
    imageLoader.enqueue(
        ImageRequest.Builder(appContext)
            .data(url)
            .crossfade(false)
            .build(),
    )
}
