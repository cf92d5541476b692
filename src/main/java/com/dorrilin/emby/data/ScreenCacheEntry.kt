/*
 * A generic cached value paired with its save time in milliseconds.
 */
package com.dorrilin.emby.data

data class ScreenCacheEntry<T>(
    val savedAtMs: Long,
    val value: T,
)
