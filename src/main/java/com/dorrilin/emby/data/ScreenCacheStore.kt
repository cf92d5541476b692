/*
 * Caches serialized screen data by namespace and key. Decoded envelopes live in an in-memory map
 * guarded by a Mutex, and each one is also kept as a JSON file under the app cache directory.
 * Loads check memory first, then disk, and decode the envelope payload with the caller's
 * serializer. save writes to disk at once; scheduleSave updates memory at once and debounces the
 * disk write, so a later call for the same key replaces the pending one.
 */
package com.dorrilin.emby.data

import android.content.Context
import com.dorrilin.emby.diag.AppLog
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class ScreenCacheStore(
    private val appContext: Context,
    private val json: Json,
) {
    private val tag = "ScreenCache"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val memoryMutex = Mutex()
    private val envelopeByKey = mutableMapOf<String, ScreenCacheEnvelope>()
    /**
     * Guarded by synchronized on the store, not by memoryMutex. Holds at most one pending delayed
     * write per combined key.
     */
    private val pendingSaveJobs = mutableMapOf<String, Job>()
    /**
     * 10 MiB, i.e. 10,485,760 bytes. This caps encoded writes, native reads and fallback reads.
     */
    private val maxCacheBytes = 10L * 1024L * 1024L

    private fun cacheKey(namespace: String, key: String): String = "$namespace|$key"

    private fun dirFor(namespace: String): File =
        File(appContext.cacheDir, "tvx_screen_cache/$namespace").apply { if (!exists()) mkdirs() }

    private fun fileFor(namespace: String, key: String): File {
        // The file name is the 64-character hex SHA-256 of the key, so any key text gives a valid
        // file name. The namespace only selects the directory.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(dirFor(namespace), "$digest.json")
    }

    private fun decodeEnvelope(raw: ByteArray): ScreenCacheEnvelope? {
        // An empty read counts as a cache miss, not as a decode error.
        if (raw.isEmpty()) return null
        return runCatching {
            json.decodeFromString(ScreenCacheEnvelope.serializer(), String(raw, Charsets.UTF_8))
        }.onFailure { AppLog.w(tag, "decode envelope failed", it) }.getOrNull()
    }

    private fun readFallback(file: File): ByteArray? {
        if (!file.exists()) return null
        // An oversized file is deleted, so later loads don't read it again.
        if (file.length() > maxCacheBytes) {
            runCatching { file.delete() }
            return null
        }
        return file.readBytes().takeUnless { it.isEmpty() }
    }

    suspend fun <T> load(namespace: String, key: String, serializer: KSerializer<T>): ScreenCacheEntry<T>? {
        val cacheKey = cacheKey(namespace, key)
        // Memory first, then the native reader, then a plain file read.
        val envelope = memoryMutex.withLock { envelopeByKey[cacheKey] } ?: withContext(Dispatchers.IO) {
            runCatching {
                val file = fileFor(namespace, key)
                (RustCacheNative.readBytes(file.absolutePath, maxCacheBytes)?.let(::decodeEnvelope)
                    ?: readFallback(file)?.let(::decodeEnvelope))?.also { decoded ->
                    memoryMutex.withLock { envelopeByKey[cacheKey] = decoded }
                }
            }.onFailure { AppLog.w(tag, "load failed namespace=$namespace", it) }.getOrNull()
        } ?: return null
        // If the payload no longer matches the serializer, null is returned. The envelope stays in
        // memory, though.
        val value = runCatching {
            json.decodeFromJsonElement(serializer, envelope.payload)
        }.onFailure { AppLog.w(tag, "decode payload failed namespace=$namespace", it) }.getOrNull() ?: return null
        return ScreenCacheEntry(envelope.savedAtMs, value)
    }

    suspend fun <T> save(
        namespace: String,
        key: String,
        value: T,
        serializer: KSerializer<T>,
        savedAtMs: Long = System.currentTimeMillis(),
    ) {
        val envelope = ScreenCacheEnvelope(savedAtMs, json.encodeToJsonElement(serializer, value))
        // Cancelling a pending debounced write stops an older value from overwriting this one on
        // disk later.
        synchronized(this) { pendingSaveJobs.remove(cacheKey(namespace, key))?.cancel() }
        // Memory is updated before the disk write, so a load running concurrently already sees the
        // new value.
        memoryMutex.withLock { envelopeByKey[cacheKey(namespace, key)] = envelope }
        writeEnvelope(namespace, key, envelope)
    }

    @Synchronized
    fun <T> scheduleSave(
        namespace: String,
        key: String,
        value: T,
        serializer: KSerializer<T>,
        savedAtMs: Long = System.currentTimeMillis(),
        delayMs: Long = 1_100L,
    ) {
        val cacheKey = cacheKey(namespace, key)
        val envelope = ScreenCacheEnvelope(savedAtMs, json.encodeToJsonElement(serializer, value))
        // This function does not suspend, so the Mutex-guarded memory update runs as a separate
        // coroutine, started undispatched so it queues on the fair Mutex in call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            memoryMutex.withLock { envelopeByKey[cacheKey] = envelope }
        }
        // A newer save for the same key replaces any pending disk write.
        pendingSaveJobs.remove(cacheKey)?.cancel()
        pendingSaveJobs[cacheKey] = scope.launch {
            // The default is 1,100 ms. A zero or negative delayMs writes without waiting.
            if (delayMs > 0L) delay(delayMs)
            writeEnvelope(namespace, key, envelope)
            synchronized(this@ScreenCacheStore) {
                // The job removes only its own entry. If a newer call has already replaced it, the
                // newer job stays tracked.
                if (pendingSaveJobs[cacheKey] === this.coroutineContext[Job]) pendingSaveJobs.remove(cacheKey)
            }
        }
    }

    private suspend fun writeEnvelope(namespace: String, key: String, envelope: ScreenCacheEnvelope) {
        withContext(Dispatchers.IO) {
            runCatching {
                val file = fileFor(namespace, key)
                val payload = json.encodeToString(ScreenCacheEnvelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
                // The limit applies to the encoded UTF-8 bytes of the whole envelope, not just the
                // payload.
                if (payload.size > maxCacheBytes) {
                    AppLog.w(tag, "skip oversized cache namespace=$namespace bytes=${payload.size}")
                    return@runCatching
                }
                // When the native atomic write fails, write a temp file and rename it into place.
                if (!RustCacheNative.writeBytesAtomic(file.absolutePath, payload, maxCacheBytes)) {
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.writeBytes(payload)
                    // If the rename fails and the target file exists, the target is deleted and
                    // the rename is tried once more.
                    if (!tmp.renameTo(file)) {
                        if (!file.exists() || !file.delete() || !tmp.renameTo(file)) {
                            runCatching { tmp.delete() }
                            // The thrown error is caught by the surrounding runCatching and only
                            // logged, so callers of save never see write failures.
                            error("fallback atomic rename failed: ${file.absolutePath}")
                        }
                    }
                }
            }.onFailure { AppLog.w(tag, "write failed namespace=$namespace", it) }
        }
    }
}
