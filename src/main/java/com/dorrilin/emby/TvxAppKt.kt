/*
 * Derives cache scope keys and hashes each one into a SHA-256 hex folder name, giving one folder
 * per server, user, budget and proxy combination. A marker file's timestamp records when a folder
 * was last used and is refreshed at most hourly. Pruning deletes unprotected folders that have
 * been idle for a day or whose age cannot be read.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.data.socks5ProxyFingerprint
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

private const val SCOPED_CACHE_USAGE_MARKER = ".last_used"

private const val SCOPED_CACHE_TOUCH_MIN_INTERVAL_MS = 60L * 60L * 1000L

private const val SCOPED_CACHE_PRUNE_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L

/**
 * Default age after which pruneScopedCacheRoot deletes an unprotected scope folder.
 */
private const val SCOPED_CACHE_PRUNE_INTERVAL_MS = 24L * 60L * 60L * 1000L

/**
 * Emby 媒体磁盘缓存作用域 Key。
 * 由服务器地址、覆盖 IP、代理绕过标志、设备标识、userId、缓存预算和代理指纹组成。
 */
fun buildEmbyDiskCacheScopeKey(
    server: StoredServer,
    deviceId: String,
    userId: String?,
    maxCacheMb: Int,
    socksProxyFingerprint: String,
): String {
    val baseUrl = server.baseUrl.trim().lowercase(Locale.US)
    val overrideIp = server.overrideIp?.trim()?.lowercase(Locale.US)
    val bypassProxy = server.bypassSocks5Proxy.toString()
    // listOfNotNull drops a missing override IP or userId instead of writing an empty field.
    return listOfNotNull(
        baseUrl,
        overrideIp,
        bypassProxy,
        deviceId.trim(),
        userId?.trim(),
        maxCacheMb.toString(),
        socksProxyFingerprint,
    )
        .joinToString(separator = "|")
}

/**
 * 弹幕缓存作用域 Key。
 * 仅与设备标识、缓存预算和代理配置有关。
 */
fun buildDanmakuCacheScopeKey(
    deviceId: String,
    maxCacheMb: Int,
    socksProxyFingerprint: String,
): String {
    return listOf(deviceId.trim(), maxCacheMb.toString(), socksProxyFingerprint)
        .joinToString(separator = "|")
}

/**
 * 当前仍应保护、不能被清理的作用域缓存目录名集合：
 * - Emby 媒体缓存：取当前主 session 对应的 server 保护。
 * - 弹幕缓存：保护当前指纹。
 */
fun buildProtectedScopedCacheDirNames(settings: AppSettings): Set<String> {
    // The budget is clamped to 64..1024 before hashing, so 2000 becomes 1024.
    val maxCacheMb = settings.maxCacheMb.coerceIn(64, 1024)
    val proxyFingerprint = settings.socks5ProxyFingerprint()
    val names = LinkedHashSet<String>()
    // A blank or unmatched session serverId leaves scopedServer null, so only the danmaku folder
    // is protected.
    val scopedServer = settings.session?.serverId?.trim()?.takeIf { it.isNotBlank() }
        ?.let { serverId -> settings.servers.firstOrNull { it.id == serverId } }
    // 优先取该服务器保存的 session，否则仅在主 session 属于该服务器时使用
    val scopedSession: StoredSession? = scopedServer?.let { server ->
        settings.sessionsByServer[server.id]
            ?: settings.session?.takeIf { it.serverId == server.id }
    }
    if (scopedServer != null) {
        names += scopedCacheDirNameFor(
            buildEmbyDiskCacheScopeKey(
                server = scopedServer,
                deviceId = settings.deviceId,
                userId = scopedSession?.userId,
                maxCacheMb = maxCacheMb,
                socksProxyFingerprint = proxyFingerprint,
            ),
        )
    }
    names += scopedCacheDirNameFor(
        buildDanmakuCacheScopeKey(
            deviceId = settings.deviceId,
            maxCacheMb = maxCacheMb,
            socksProxyFingerprint = proxyFingerprint,
        ),
    )
    return names
}

fun scopedCacheDirNameFor(scopeKey: String): String {
    // SHA-256 yields 32 bytes, printed as 64 lowercase hex characters, which gives a fixed-length
    // name for any key.
    val bytes = MessageDigest.getInstance("SHA-256").digest(scopeKey.toByteArray())
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

fun buildScopedCacheDir(root: File, cacheScopeKey: String): File =
    File(root, scopedCacheDirNameFor(cacheScopeKey))

fun touchScopedCacheDir(
    dir: File,
    nowMs: Long = System.currentTimeMillis(),
    minTouchIntervalMs: Long = SCOPED_CACHE_TOUCH_MIN_INTERVAL_MS,
) {
    // Filesystem failures are swallowed. The return below exits the whole function, because
    // runCatching is inline.
    runCatching {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val marker = File(dir, SCOPED_CACHE_USAGE_MARKER)
        if (!marker.exists()) {
            marker.createNewFile()
        }
        // A time of 0 means the timestamp is unreadable, which forces a touch. Example: touched 40
        // min ago, 40 < 60 min, so nothing is written.
        val lastTouchedAt = maxOf(marker.lastModified(), dir.lastModified())
        if (lastTouchedAt > 0L && nowMs - lastTouchedAt < minTouchIntervalMs) {
            return
        }
        marker.setLastModified(nowMs)
        dir.setLastModified(nowMs)
    }
}

fun scopedCacheLastUsedAtMs(dir: File): Long {
    val marker = File(dir, SCOPED_CACHE_USAGE_MARKER).takeIf(File::exists)
    return maxOf(dir.lastModified(), marker?.lastModified() ?: 0L)
}

fun pruneScopedCacheRoot(
    rootDir: File,
    activeDirNames: Set<String>,
    nowMs: Long = System.currentTimeMillis(),
    staleAfterMs: Long = SCOPED_CACHE_PRUNE_INTERVAL_MS,
): Int {
    if (!rootDir.exists()) {
        return 0
    }

    var prunedCount = 0
    // listFiles can return null on an I/O error; that case is treated as an empty root.
    rootDir.listFiles().orEmpty().forEach { child ->
        if (!child.isDirectory || child.name in activeDirNames) {
            return@forEach
        }
        val lastUsedAtMs = scopedCacheLastUsedAtMs(child)
        // A 0 timestamp counts as stale. Example: a folder used 30 h ago has 30 h ≥ 24 h, so it is
        // deleted; one used 5 h ago is kept.
        if (lastUsedAtMs > 0L && nowMs - lastUsedAtMs < staleAfterMs) {
            return@forEach
        }
        // Only fully successful recursive deletions are counted; a partial failure leaves
        // leftovers and is not counted.
        if (runCatching { child.deleteRecursively() }.getOrDefault(false)) {
            prunedCount++
        }
    }
    return prunedCount
}

/**
 * Unlike touchScopedCacheDir, this always resets the time and lets createNewFile's IOException
 * propagate.
 */
@Throws(IOException::class)
internal fun ensureMarkerFile(marker: File, nowMs: Long) {
    marker.parentFile?.let { parent ->
        if (!parent.exists()) parent.mkdirs()
    }
    if (!marker.exists()) {
        marker.createNewFile()
    }
    marker.setLastModified(nowMs)
}
