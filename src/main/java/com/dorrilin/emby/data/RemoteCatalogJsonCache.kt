/*
 * Caches string bodies by key in a bounded map and builds missing ones on demand. A fresh entry is
 * returned without a per-key lock. Otherwise callers of one key queue on a shared lock object,
 * recheck, then reuse the old body or call the builder and store its result. With the defaults, a
 * body written at 0 ms is fresh until 22000 ms and usable as a fallback until 120000 ms.
 */
package com.dorrilin.emby.data

internal class RemoteCatalogJsonCache(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val maxEntries: Int = 96,
    private val defaultTtlMs: Long = 22_000L,
    private val defaultStaleMs: Long = 120_000L,
    private val defaultMinUpstreamGapMs: Long = 320L,
) {
    private data class CachedJson(
        val body: String,
        val expiresAtMs: Long,
        val staleUntilMs: Long,
        val lastUpstreamAtMs: Long,
    )

    private val cacheLock = Any()
    // The third argument turns on access order, so the first entry is the least recently used one,
    // which trimLocked evicts first.
    private val cache = LinkedHashMap<String, CachedJson>(maxEntries, 0.75f, true)
    private val keyLocks = HashMap<String, Any>()
    // Counts callers between getKeyLock and releaseKeyLock for each key, so a lock object is not
    // dropped while someone holds or waits on it.
    private val keyLockUsers = HashMap<String, Int>()

    fun getOrBuild(
        key: String,
        ttlMs: Long = defaultTtlMs,
        staleMs: Long = defaultStaleMs,
        minUpstreamGapMs: Long = defaultMinUpstreamGapMs,
        builder: () -> String,
    ): String {
        val now = nowMs()
        getCached(key, now)?.let { cached ->
            if (cached.expiresAtMs > now) return cached.body
        }

        val keyLock = getKeyLock(key)
        try {
            synchronized(keyLock) {
                val currentNow = nowMs()
                val cached = getCached(key, currentNow)
                // Rechecks under the key lock, because the caller that held it before may have
                // just stored a fresh body.
                if (cached != null && cached.expiresAtMs > currentNow) return cached.body

                // Serve the stale body if the upstream was hit too recently.
                if (cached != null && currentNow - cached.lastUpstreamAtMs < minUpstreamGapMs) return cached.body

                return try {
                    builder().also { body ->
                        val writeNow = nowMs()
                        putCached(key, body, writeNow, ttlMs, staleMs)
                    }
                } catch (t: Throwable) {
                    // If building fails, a body still inside its stale window is returned;
                    // otherwise the failure propagates to the caller.
                    getCached(key, nowMs())?.body ?: throw t
                }
            }
        } finally {
            releaseKeyLock(key)
        }
    }

    private fun releaseKeyLock(key: String) {
        synchronized(cacheLock) {
            // A missing count is treated as 1, so it drops to 0 and the key's bookkeeping is
            // cleared.
            val users = (keyLockUsers[key] ?: 1) - 1
            if (users > 0) {
                keyLockUsers[key] = users
            } else {
                keyLockUsers.remove(key)
                // The lock object is kept while the key is cached, so later callers of that key
                // share the same lock.
                if (!cache.containsKey(key)) keyLocks.remove(key)
            }
        }
    }

    private fun getKeyLock(key: String): Any =
        synchronized(cacheLock) {
            keyLockUsers[key] = (keyLockUsers[key] ?: 0) + 1
            keyLocks.getOrPut(key) { Any() }
        }

    private fun getCached(key: String, nowMs: Long): CachedJson? =
        synchronized(cacheLock) {
            val cached = cache[key] ?: return null
            // Once past its stale window, an entry is dropped, along with its key lock when no
            // caller holds it, and reads as a miss.
            if (cached.staleUntilMs <= nowMs) {
                cache.remove(key)
                if (keyLockUsers[key] == null) keyLocks.remove(key)
                null
            } else {
                cached
            }
        }

    private fun putCached(key: String, body: String, nowMs: Long, ttlMs: Long, staleMs: Long) {
        synchronized(cacheLock) {
            cache[key] = CachedJson(
                body = body,
                expiresAtMs = nowMs + ttlMs,
                staleUntilMs = nowMs + staleMs,
                lastUpstreamAtMs = nowMs,
            )
            trimLocked()
        }
    }

    private fun trimLocked() {
        while (cache.size > maxEntries) {
            // When the map is empty, this returns instead of looping forever.
            val firstKey = cache.entries.firstOrNull()?.key ?: return
            cache.remove(firstKey)
            if (keyLockUsers[firstKey] == null) keyLocks.remove(firstKey)
        }
    }
}
