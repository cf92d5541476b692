/*
 * Caches home-screen snapshots per server, user and normalized base URL, both in a mutex-guarded
 * in-memory map and as JSON files under the app cache directory. load checks memory first, then
 * reads the file through RustCacheNative or a plain read, decodes it and stores the result in
 * memory. save updates memory and writes at once, cancelling any pending delayed write for that
 * key. scheduleSave updates memory and keeps at most one delayed write per key in pendingSaveJobs.
 * Both write paths go through writeSnapshot.
 */
package com.dorrilin.emby.data

import android.content.Context
import com.dorrilin.emby.diag.AppLog
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class HomeCacheStore(
    private val appContext: Context,
    private val json: Json,
) {
    private val tag = "HomeCache"
    /**
     * SupervisorJob keeps one failed write job from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val memoryMutex = Mutex()
    /**
     * Entries are only added or replaced, never removed.
     */
    private val memoryByKey = LinkedHashMap<String, HomeCacheSnapshot>()
    private val pendingSaveJobs = mutableMapOf<String, Job>()
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the limit for both reads and writes.
     */
    private val maxCacheBytes: Long = 8L * 1024L * 1024L

    private fun cacheKey(serverId: String, userId: String, serverBaseUrl: String): String =
        "$serverId|$userId|${serverBaseUrl.trim().lowercase(Locale.ROOT)}"

    // The cache file name is the SHA-256 hex digest of the cache key.
    private fun fileFor(serverId: String, userId: String, serverBaseUrl: String): File {
        val dir = File(appContext.cacheDir, "tvx_home_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(cacheKey(serverId, userId, serverBaseUrl).toByteArray(Charsets.UTF_8))
        val hex = buildString(bytes.size * 2) {
            bytes.forEach {
                // Each byte prints as two lowercase hex digits, even a negative one such as -1 as
                // "ff". The 32-byte digest therefore gives 64 characters.
                append("%02x".format(it))
            }
        }
        return File(dir, "home_$hex.json")
    }

    private fun decodeSnapshot(raw: ByteArray): HomeCacheSnapshot? {
        // An empty payload yields null without logging.
        if (raw.isEmpty()) {
            return null
        }
        val result = runCatching {
            json.decodeFromString(
                HomeCacheSnapshot.serializer(),
                raw.toString(Charsets.UTF_8),
            )
        }
        // Decode errors are logged and become null, so load can try the next source.
        result.exceptionOrNull()?.let { AppLog.w(tag, "decode snapshot failed", it) }
        return result.getOrNull()
    }

    private fun readFallback(file: File): ByteArray? {
        if (!file.exists()) {
            return null
        }
        // A file over the limit is deleted and treated as absent rather than read.
        if (file.length() > maxCacheBytes) {
            runCatching { file.delete() }
            return null
        }
        return file.readBytes().takeIf { it.isNotEmpty() }
    }

    suspend fun load(serverId: String, userId: String, serverBaseUrl: String): HomeCacheSnapshot? {
        // The lock covers only the lookup and is released before any disk work.
        memoryMutex.withLock {
            memoryByKey[cacheKey(serverId, userId, serverBaseUrl)]?.let {
                return it
            }
        }
        return withContext(Dispatchers.IO) {
            runCatching {
                val file = fileFor(serverId, userId, serverBaseUrl)
                // Native read first; the plain file read is used when that yields nothing decodable.
                val snapshot = RustCacheNative.readBytes(file.absolutePath, maxCacheBytes)
                    ?.let { decodeSnapshot(it) }
                    ?: readFallback(file)?.let { decodeSnapshot(it) }
                // Only a decoded snapshot is cached, so a miss reaches the disk again on the next
                // call.
                snapshot?.also {
                    memoryMutex.withLock {
                        memoryByKey[cacheKey(serverId, userId, serverBaseUrl)] = it
                    }
                }
            }.onFailure { AppLog.w(tag, "load snapshot failed", it) }.getOrNull()
        }
    }

    suspend fun save(serverId: String, userId: String, serverBaseUrl: String, snapshot: HomeCacheSnapshot) {
        // This uses the same monitor that @Synchronized takes on scheduleSave, so pendingSaveJobs
        // is always changed under one lock.
        synchronized(this) {
            pendingSaveJobs.remove(cacheKey(serverId, userId, serverBaseUrl))?.cancel()
        }
        memoryMutex.withLock {
            memoryByKey[cacheKey(serverId, userId, serverBaseUrl)] = snapshot
        }
        // This runs in the caller's coroutine, so save suspends until the write finishes. Write
        // errors are logged, not thrown.
        writeSnapshot(serverId, userId, serverBaseUrl, snapshot)
    }

    // Updates memory right away and debounces the disk write per key.
    @Synchronized
    fun scheduleSave(
        serverId: String,
        userId: String,
        serverBaseUrl: String,
        snapshot: HomeCacheSnapshot,
        delayMs: Long = 950L,
    ) {
        val key = cacheKey(serverId, userId, serverBaseUrl)
        // UNDISPATCHED runs this on the calling thread until its first suspension, so with a free
        // mutex the entry is set before scheduleSave returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { memoryMutex.withLock { memoryByKey[key] = snapshot } }
        pendingSaveJobs.remove(key)?.cancel()
        pendingSaveJobs[key] = scope.launch {
            if (delayMs > 0L) {
                delay(delayMs)
            }
            writeSnapshot(serverId, userId, serverBaseUrl, snapshot)
            synchronized(this@HomeCacheStore) {
                // The identity check makes a job remove only its own entry, never a newer job
                // registered later for the same key.
                if (pendingSaveJobs[key] === coroutineContext[Job]) {
                    pendingSaveJobs.remove(key)
                }
            }
        }
    }

    private suspend fun writeSnapshot(
        serverId: String,
        userId: String,
        serverBaseUrl: String,
        snapshot: HomeCacheSnapshot,
    ) {
        withContext(Dispatchers.IO) {
            runCatching {
                val file = fileFor(serverId, userId, serverBaseUrl)
                val bytes = json.encodeToString(HomeCacheSnapshot.serializer(), snapshot)
                    .toByteArray(Charsets.UTF_8)
                // Skipping leaves any older file for this key in place.
                if (bytes.size > maxCacheBytes) {
                    AppLog.w(tag, "skip oversized snapshot bytes=${bytes.size}")
                    return@runCatching
                }
                val rustWritten = RustCacheNative.writeBytesAtomic(file.absolutePath, bytes, maxCacheBytes)
                if (!rustWritten) {
                    // Write to a temp file and rename it over the target.
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(file)) {
                        // When the plain rename fails and the target exists, the target is deleted
                        // and the rename retried. Otherwise the temp file is removed and the
                        // thrown error is logged by onFailure.
                        if (!file.exists() || !(file.delete() && tmp.renameTo(file))) {
                            runCatching { tmp.delete() }
                            error("fallback atomic rename failed: ${file.absolutePath}")
                        }
                    }
                }
            }.onFailure { AppLog.w(tag, "save snapshot failed", it) }
        }
    }
}
