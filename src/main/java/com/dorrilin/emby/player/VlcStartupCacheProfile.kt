/*
 * Holds network and file caching durations, in milliseconds, for VLC startup.
 */
package com.dorrilin.emby.player

internal data class VlcStartupCacheProfile(
    val networkCachingMs: Int,
    val fileCachingMs: Int,
)
