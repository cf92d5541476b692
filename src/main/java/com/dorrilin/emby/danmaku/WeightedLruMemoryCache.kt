/*
 * Keeps values in memory and evicts the least recently used entries until both an entry count
 * limit and a summed weight limit hold; every public method is synchronized on the instance, so
 * put, its eviction and the counters change together.
 */
package com.dorrilin.emby.danmaku

internal class WeightedLruMemoryCache<K : Any, V : Any>(
    private val maxEntries: Int,
    private val maxWeight: Int,
    private val weightOf: (V) -> Int,
) {
    private data class CacheEntry<V>(
        val value: V,
        val weight: Int,
    )

    // Access-ordered, so iteration starts at the least recently used entry.
    private val entries = LinkedHashMap<K, CacheEntry<V>>(16, 0.75f, true)
    private var totalWeight: Int = 0

    @Synchronized
    fun get(key: K): V? = entries[key]?.value

    @Synchronized
    fun put(key: K, value: V) {
        // Dropping the old entry first releases its weight, so a new value that is then rejected
        // leaves the key absent rather than holding the stale value.
        remove(key)
        if (maxEntries <= 0 || maxWeight <= 0) return

        // Weights below one count as one; for example, a value weighing 0 still uses 1 of
        // maxWeight.
        val weight = weightOf(value).coerceAtLeast(1)
        if (weight > maxWeight) return

        entries[key] = CacheEntry(value = value, weight = weight)
        totalWeight += weight
        trimToBounds()
    }

    @Synchronized
    fun remove(key: K): V? {
        val removed = entries.remove(key) ?: return null
        totalWeight = (totalWeight - removed.weight).coerceAtLeast(0)
        return removed.value
    }

    @Synchronized
    fun size(): Int = entries.size

    @Synchronized
    fun weight(): Int = totalWeight

    private fun trimToBounds() {
        // Each pass removes the eldest entry and subtracts its weight, so a put over either limit
        // evicts older entries until both limits hold again.
        while (entries.size > maxEntries || totalWeight > maxWeight) {
            val eldest = entries.entries.iterator()
            if (!eldest.hasNext()) break
            val entry = eldest.next()
            totalWeight = (totalWeight - entry.value.weight).coerceAtLeast(0)
            eldest.remove()
        }
    }
}
