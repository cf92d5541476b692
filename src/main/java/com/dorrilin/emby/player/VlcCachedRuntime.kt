/*
 * Pairs a runtime key and its init result with a mutable lease count and an invalidation flag.
 */
package com.dorrilin.emby.player

internal data class VlcCachedRuntime(
    val key: VlcRuntimeKey,
    val result: VlcInitResult,
    var leaseCount: Int = 0,
    var invalidated: Boolean = false,
)
