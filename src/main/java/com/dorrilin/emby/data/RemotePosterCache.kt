/*
 * Keeps poster payloads in memory by key with a time-to-live, evicting least recently used entries
 * once the entry count or total byte size passes its limits. getOrFetch checks the cache, then
 * takes a per-key lock and checks again, so concurrent callers for one key run the fetcher once.
 * cacheLock guards the map, the byte total and the key-lock table together.
 */
package com.dorrilin.emby.data

import java.util.HashMap
import java.util.LinkedHashMap

internal class RemotePosterCache(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val maxEntries: Int = 240,
    private val maxTotalBytes: Long = 28L * 1024 * 1024,
    private val ttlMs: Long = 45L * 60 * 1000,
    private val singleLimitBytes: Int = 2 * 1024 * 1024,
) {
    private data class CachedPoster(
        val payload: RemotePosterPayload,
        val expiresAtMs: Long,
        val sizeBytes: Int,
    )

    // Access-ordered, so the first entry is always the least recently used one.
    private val cache = LinkedHashMap<String, CachedPoster>(maxEntries, 0.75f, true)
    private val keyLocks = HashMap<String, Any>()
    private val cacheLock = Any()
    // Sum of sizeBytes over cached entries, adjusted under cacheLock on every insert and removal.
    private var cacheBytes = 0L

    fun getOrFetch(
        key: String,
        fetcher: () -> RemotePosterPayload?,
    ): RemotePosterPayload? {
        getCached(key, nowMs())?.let { return it }

        synchronized(getKeyLock(key)) {
            getCached(key, nowMs())?.let { return it }
            // A null fetch is not cached, so the next call fetches again.
            val fetched = fetcher() ?: return null
            if (fetched.bytes.isNotEmpty()) {
                putCached(key, fetched, nowMs())
            }
            return fetched
        }
    }

    private fun getKeyLock(key: String): Any = synchronized(cacheLock) {
        keyLocks.getOrPut(key) { Any() }
    }

    private fun getCached(key: String, nowMs: Long): RemotePosterPayload? = synchronized(cacheLock) {
        val entry = cache[key] ?: return null
        // Expiry is inclusive: an entry stored at 1000 ms with the default ttl expires at 2701000
        // ms.
        if (entry.expiresAtMs <= nowMs) {
            cache.remove(key)
            cacheBytes -= entry.sizeBytes
            keyLocks.remove(key)
            return null
        }
        entry.payload
    }

    private fun putCached(key: String, payload: RemotePosterPayload, nowMs: Long) {
        val sizeBytes = payload.bytes.size
        // Payloads over singleLimitBytes are never cached.
        if (sizeBytes <= 0 || sizeBytes > singleLimitBytes) return

        synchronized(cacheLock) {
            // Replacing a key subtracts the old size first so cacheBytes stays exact.
            cache.remove(key)?.let { existing -> cacheBytes -= existing.sizeBytes }
            cache[key] = CachedPoster(payload = payload, expiresAtMs = nowMs + ttlMs, sizeBytes = sizeBytes)
            cacheBytes += sizeBytes
            trimLocked()
        }
    }

    private fun trimLocked() {
        // For example, adding 2 MiB to 27 MiB held evicts the oldest entries until at most 28 MiB
        // remain.
        while (cache.size > maxEntries || cacheBytes > maxTotalBytes) {
            val eldest = cache.entries.firstOrNull() ?: break
            cache.remove(eldest.key)
            cacheBytes -= eldest.value.sizeBytes
            keyLocks.remove(eldest.key)
        }
    }
}
