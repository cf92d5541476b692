/*
 * Turns successive readings of a cumulative byte counter into a bytes-per-second rate. Each call
 * stores its reading as the baseline for the next, so the first call, a call whose time does not
 * advance, or one with no byte growth returns null. A counter that drops without a known wrap
 * limit, or a rate outside the allowed range, clears the baseline so the next reading starts
 * fresh.
 */
package com.dorrilin.emby.player

class PlaybackSpeedSampler(
    private val maxReasonableBytesPerSecond: Long = 512L * 1024L * 1024L,
) {
    private var lastTotalBytes: Long? = null
    private var lastSampleAtMs: Long = 0L

    fun reset() {
        lastTotalBytes = null
        lastSampleAtMs = 0L
    }

    /**
     * Masks the Int as unsigned 32-bit, so -1 becomes 4294967295, and lets the counter wrap at
     * 2^32; a null reading clears the baseline.
     */
    fun sampleUnsignedInt(totalBytes: Int?, sampleAtMs: Long): Long? {
        val unsignedTotalBytes =
            totalBytes?.toLong()?.and(UINT_MASK) ?: run {
                reset()
                return null
            }
        return sample(unsignedTotalBytes, sampleAtMs, counterLimitExclusive = UINT_LIMIT_EXCLUSIVE)
    }

    fun sample(totalBytes: Long, sampleAtMs: Long, counterLimitExclusive: Long? = null): Long? {
        val safeTotalBytes = totalBytes.coerceAtLeast(0L)
        val safeSampleAtMs = sampleAtMs.coerceAtLeast(0L)
        val previousBytes = lastTotalBytes
        val previousAtMs = lastSampleAtMs

        lastTotalBytes = safeTotalBytes
        lastSampleAtMs = safeSampleAtMs

        if (previousBytes == null || safeSampleAtMs <= previousAtMs) {
            return null
        }

        val elapsedMs = safeSampleAtMs - previousAtMs
        if (elapsedMs <= 0L) {
            return null
        }

        val deltaBytes =
            computeDeltaBytes(
                previousTotalBytes = previousBytes,
                currentTotalBytes = safeTotalBytes,
                counterLimitExclusive = counterLimitExclusive,
            ) ?: run {
                reset()
                return null
            }

        if (deltaBytes <= 0L) {
            return null
        }

        // E.g. 1,048,576 bytes over 500 ms gives 2,097,152 B/s; a rate above
        // maxReasonableBytesPerSecond clears the baseline and returns null.
        return (deltaBytes * 1000.0 / elapsedMs)
            .toLong()
            .coerceAtLeast(0L)
            .takeIf { bytesPerSecond ->
                bytesPerSecond in 0..maxReasonableBytesPerSecond
            } ?: run {
                reset()
                null
            }
    }

    private fun computeDeltaBytes(
        previousTotalBytes: Long,
        currentTotalBytes: Long,
        counterLimitExclusive: Long?,
    ): Long? =
        when {
            currentTotalBytes >= previousTotalBytes -> currentTotalBytes - previousTotalBytes
            // Wrap case, e.g. previous 4294967000, current 200, limit 2^32: delta is 296 + 200 =
            // 496.
            counterLimitExclusive != null &&
                counterLimitExclusive > previousTotalBytes &&
                currentTotalBytes >= 0L &&
                currentTotalBytes < counterLimitExclusive ->
                (counterLimitExclusive - previousTotalBytes) + currentTotalBytes

            else -> null
        }

    private companion object {
        const val UINT_LIMIT_EXCLUSIVE = 1L shl 32
        const val UINT_MASK = UINT_LIMIT_EXCLUSIVE - 1
    }
}
