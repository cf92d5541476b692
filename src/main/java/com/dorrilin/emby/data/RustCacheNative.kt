/*
 * Wraps a native library that reads byte files and writes them atomically, loading the library
 * lazily on first use. Each public call checks availability first. When the library failed to
 * load, reads return null and writes return false. Exceptions from the native calls are logged and
 * mapped to the same results.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.diag.AppLog

internal object RustCacheNative {
    private const val libName = "tvx_cache_native"

    @Volatile
    private var loadAttempted = false
    @Volatile
    private var loadSuccess = false

    private const val tag = "RustCache"

    @Synchronized
    private fun ensureLoaded(): Boolean {
        // Loading is tried at most once; later calls reuse the cached outcome, even after a
        // failure.
        if (loadAttempted) return loadSuccess
        loadAttempted = true
        val loaded = runCatching {
            System.loadLibrary(libName)
            true
        }.getOrElse { error ->
            AppLog.w(tag, "native cache disabled: load $libName failed", error)
            false
        }
        loadSuccess = loaded
        if (loaded) {
            AppLog.i(tag, "native cache enabled ($libName)")
        }
        return loaded
    }

    /**
     * The volatile flags are read without locking, so only calls before the first load attempt
     * enter the synchronized loader.
     */
    fun isAvailable(): Boolean = if (loadAttempted) loadSuccess else ensureLoaded()

    fun readBytes(path: String, maxBytes: Long): ByteArray? {
        if (!isAvailable()) return null
        return runCatching { nativeRead(path, maxBytes) }
            .onFailure { error ->
                AppLog.w(tag, "native read failed path=$path", error)
            }
            .getOrNull()
    }

    fun writeBytesAtomic(path: String, data: ByteArray, maxBytes: Long): Boolean {
        if (!isAvailable()) return false
        return runCatching { nativeWriteAtomic(path, data, maxBytes) }
            .onFailure { error ->
                AppLog.w(tag, "native write failed path=$path bytes=${data.size}", error)
            }
            .getOrDefault(false)
    }

    private external fun nativeRead(path: String, maxBytes: Long): ByteArray?
    private external fun nativeWriteAtomic(path: String, data: ByteArray, maxBytes: Long): Boolean
}
