/*
 * Drives LanIconPreviewRegistry with a fake clock and scripted ids to check URL trimming, expiry
 * and least-recently-used eviction.
 */
package com.dorrilin.emby.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LanIconPreviewRegistryTest {

    @Test
    fun idsExpireAndTheLeastRecentlyUsedIsEvicted() {
        var now = 1_000L
        val ids = ArrayDeque(listOf("a", "a", "b", "c", "d"))
        val registry = LanIconPreviewRegistry(ttlMs = 100, maxEntries = 2, nowProvider = { now }, idProvider = { ids.removeFirst() })
        assertEquals("a", registry.register(" http://127.0.0.1/1.png "))
        // The provider repeats a, which is taken, so b is drawn instead.
        assertEquals("b", registry.register("http://127.0.0.1/2.png"))
        assertEquals("http://127.0.0.1/1.png", registry.resolve("a"))
        // Resolving a made b the least recent, so b is evicted.
        assertEquals("c", registry.register("http://127.0.0.1/3.png"))
        assertNull(registry.resolve("b"))
        // An age equal to ttlMs already counts as expired.
        now += 100
        assertNull(registry.resolve("a"))
        assertNull(registry.resolve("c"))
    }
}
