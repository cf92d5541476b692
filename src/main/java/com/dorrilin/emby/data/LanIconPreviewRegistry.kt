/*
 * Keeps short random ids for trimmed URLs that expire a fixed time after registration, so a URL
 * can be referred to by id until it lapses. register stores a URL under a fresh id and returns it,
 * and resolve maps an id back to its URL. Both read the clock once, drop expired entries first,
 * and run under one lock. register then evicts least recently used entries above the cap.
 */
package com.dorrilin.emby.data

import java.util.UUID

internal class LanIconPreviewRegistry(
    private val ttlMs: Long = 5 * 60 * 1000L,
    private val maxEntries: Int = 256,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val idProvider: () -> String = { UUID.randomUUID().toString().replace("-", "") }
) {
    private data class PreviewEntry(
        val url: String,
        val expiresAtMs: Long
    )

    private val lock = Any()

    // Access-ordered, so trimming drops the least recently used entries first.
    private val entries = LinkedHashMap<String, PreviewEntry>(16, 0.75f, true)

    fun register(rawUrl: String): String {
        val normalizedUrl = rawUrl.trim()
        require(normalizedUrl.isNotBlank()) { "preview url is blank" }
        val now = nowProvider()
        synchronized(lock) {
            pruneExpiredLocked(now)
            val id = nextIdLocked()
            entries[id] = PreviewEntry(
                url = normalizedUrl,
                expiresAtMs = now + ttlMs
            )
            // The new id was just inserted at the end of the access order, so it survives trimming
            // while maxEntries is at least one.
            trimToSizeLocked()
            return id
        }
    }

    fun resolve(previewId: String): String? {
        val normalizedId = previewId.trim()
        if (normalizedId.isBlank()) return null
        val now = nowProvider()
        synchronized(lock) {
            pruneExpiredLocked(now)
            // A lookup moves the entry to the end of the access order but never extends its
            // expiry.
            val entry = entries[normalizedId] ?: return null
            // Expiry is inclusive: with ttlMs 300000, an entry registered at 0 is gone at 300000.
            if (entry.expiresAtMs <= now) {
                entries.remove(normalizedId)
                return null
            }
            return entry.url
        }
    }

    fun clear() {
        synchronized(lock) { entries.clear() }
    }

    // Draws again until the id is non-blank and not already in use.
    private fun nextIdLocked(): String {
        var id: String
        do {
            id = idProvider().trim()
        } while (id.isBlank() || entries.containsKey(id))
        return id
    }

    private fun pruneExpiredLocked(now: Long) {
        val iter = entries.entries.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item.value.expiresAtMs <= now) {
                iter.remove()
            }
        }
    }

    private fun trimToSizeLocked() {
        while (entries.size > maxEntries) {
            // The first entry in iteration order is the least recently accessed one.
            val iter = entries.entries.iterator()
            if (!iter.hasNext()) return
            iter.next()
            iter.remove()
        }
    }
}
