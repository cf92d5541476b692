/*
 * Keeps a small cache of LibVLC instances, one per decode mode and HDR correction setting, so
 * players can share a native runtime. warm and acquire both go through getOrCreateInternal, which
 * builds a runtime outside the lock and settles races when storing it; acquire also takes a lease.
 * release drops a lease and frees a runtime only once it is invalidated and has no leases.
 * invalidate marks a runtime and frees it at once if nothing holds it. trimIdle frees every
 * unleased cached runtime. Map, list and lease-count changes all happen under one lock, and native
 * release calls run after that lock is dropped.
 */
package com.dorrilin.emby.player

import android.content.Context
import android.os.SystemClock
import com.dorrilin.emby.diag.AppLog
import org.videolan.libvlc.LibVLC

internal object VlcRuntimePool {
    private val lock = Any()
    private val cached =
        LinkedHashMap<VlcRuntimeKey, VlcCachedRuntime>(2)
    // Invalidated runtimes that were replaced in the cache while still leased.
    private val retired = mutableListOf<VlcCachedRuntime>()

    /**
     * Makes sure a runtime exists for this setting without taking a lease, so a later trimIdle may
     * free it.
     */
    fun warm(
        context: Context,
        decodeMode: VlcDecodeMode,
        enableHdrSmpteCorrection: Boolean,
    ): VlcInitResult =
        getOrCreateInternal(
            context = context,
            decodeMode = decodeMode,
            enableHdrSmpteCorrection = enableHdrSmpteCorrection,
            acquireLease = false,
        )

    /**
     * Same as warm but adds one lease; pair each call with a release of the returned LibVLC.
     */
    fun acquire(
        context: Context,
        decodeMode: VlcDecodeMode,
        enableHdrSmpteCorrection: Boolean,
    ): VlcInitResult =
        getOrCreateInternal(
            context = context,
            decodeMode = decodeMode,
            enableHdrSmpteCorrection = enableHdrSmpteCorrection,
            acquireLease = true,
        )

    fun release(libVlc: LibVLC?) {
        if (libVlc == null) return
        val runtimeToRelease: VlcCachedRuntime?
        synchronized(lock) {
            // Matches by identity, first in the cache and then among retired runtimes; an unknown
            // instance is ignored.
            val runtime = cached.values.firstOrNull { it.result.libVlc === libVlc }
                ?: retired.firstOrNull { it.result.libVlc === libVlc }
                ?: return
            // The count never drops below zero, so an extra release leaves it unchanged.
            if (runtime.leaseCount > 0) {
                runtime.leaseCount -= 1
            }
            // A valid runtime stays cached at zero leases for reuse; only an invalidated one is
            // removed and freed here.
            runtimeToRelease = if (runtime.invalidated && runtime.leaseCount == 0) {
                // Removes it from retired if it is there, otherwise from the cache under its key.
                if (!retired.removeAll { it === runtime }) cached.remove(runtime.key)
                runtime
            } else {
                null
            }
        }
        val toRelease = runtimeToRelease ?: return
        AppLog.i(
            "VLC",
            "runtime cache release key=${toRelease.key} leaseCount=${toRelease.leaseCount} invalidated=${toRelease.invalidated}",
        )
        runCatching { libVlc.release() }
    }

    fun invalidate(
        libVlc: LibVLC?,
        reason: String,
    ) {
        if (libVlc == null) return
        val runtimeToRelease: VlcCachedRuntime?
        val key: VlcRuntimeKey
        val leaseCount: Int
        synchronized(lock) {
            // Only cached runtimes match, so invalidating one that is already retired does
            // nothing.
            val runtime = cached.values.firstOrNull { it.result.libVlc === libVlc }
                ?: return
            runtime.invalidated = true
            key = runtime.key
            leaseCount = runtime.leaseCount
            // With leases still out, the runtime stays in the map marked invalid:
            // getOrCreateInternal won't reuse it, and the last release frees it.
            runtimeToRelease = if (runtime.leaseCount == 0) {
                cached.remove(runtime.key)
                runtime
            } else {
                null
            }
        }
        AppLog.w(
            "VLC",
            "runtime cache invalidate key=$key reason=$reason leaseCount=$leaseCount",
        )
        if (runtimeToRelease != null) {
            runCatching { libVlc.release() }
        }
    }

    fun trimIdle(reason: String) {
        val releasable = mutableListOf<VlcCachedRuntime>()
        synchronized(lock) {
            // Leased runtimes are kept even if invalidated; for example, entries with 0 and 2
            // leases leave only the second.
            val iterator = cached.entries.iterator()
            while (iterator.hasNext()) {
                val runtime = iterator.next().value
                if (runtime.leaseCount == 0) {
                    iterator.remove()
                    releasable += runtime
                }
            }
        }
        if (releasable.isEmpty()) return
        AppLog.i("VLC", "runtime cache trimIdle released=${releasable.size} reason=$reason")
        releasable.forEach { runtime ->
            runCatching { runtime.result.libVlc?.release() }
        }
    }

    private fun getOrCreateInternal(
        context: Context,
        decodeMode: VlcDecodeMode,
        enableHdrSmpteCorrection: Boolean,
        acquireLease: Boolean,
    ): VlcInitResult {
        val key = VlcRuntimeKey(
            decodeMode = decodeMode,
            enableHdrSmpteCorrection = enableHdrSmpteCorrection,
        )
        // Fast path that reuses a valid cached runtime without building a new one.
        synchronized(lock) {
            val existing = cached[key]
            if (existing != null && existing.result.libVlc != null && !existing.invalidated) {
                if (acquireLease) {
                    existing.leaseCount += 1
                }
                return existing.result
            }
        }

        // Creation runs outside the lock, so two callers can build the same setting at once; the
        // second locked block decides which instance is kept.
        val createStartedAtMs = SystemClock.elapsedRealtime()
        val result = createLibVlcSafely(
            context = context.applicationContext,
            decodeMode = decodeMode,
            enableHdrSmpteCorrection = enableHdrSmpteCorrection,
        )
        val initDurationMs =
            (SystemClock.elapsedRealtime() - createStartedAtMs).coerceAtLeast(0L)
        // A failed result is returned without being cached, so the next call tries again.
        if (result.libVlc == null) {
            AppLog.w(
                "VLC",
                "runtime cache create failed decodeMode=$decodeMode initMs=$initDurationMs msg=${result.error?.message?.takeIf { it.isNotBlank() } ?: result.error?.javaClass?.simpleName.orEmpty()}",
            )
            return result
        }

        var finalResult = result
        var discardedLibVlc: LibVLC? = null
        var stored = false
        synchronized(lock) {
            val existing = cached[key]
            if (existing != null && existing.result.libVlc != null && !existing.invalidated) {
                // Another caller cached a runtime meanwhile; keep that one and drop the new one.
                if (acquireLease) {
                    existing.leaseCount += 1
                }
                finalResult = existing.result
                discardedLibVlc = result.libVlc
            } else {
                // An invalidated entry being replaced moves to retired, so a later release can
                // still find and free it.
                if (existing != null && existing.invalidated) retired += existing
                cached[key] = VlcCachedRuntime(
                    key = key,
                    result = result,
                    leaseCount = if (acquireLease) 1 else 0,
                )
                stored = true
            }
        }
        // The losing instance is freed only after the lock is dropped.
        discardedLibVlc?.let { runCatching { it.release() } }

        if (stored) {
            AppLog.i(
                "VLC",
                "runtime cache store decodeMode=$decodeMode hdrFix=$enableHdrSmpteCorrection initMs=$initDurationMs leaseCount=${if (acquireLease) 1 else 0}",
            )
        }
        return finalResult
    }
}
