/*
 * Exercises the container that TvxApp builds, through the real application Robolectric starts from
 * the manifest. The image loader's memory cache is checked before and after onLowMemory. Scoped
 * cache folders are pruned by age, with a marker that stops a second pass. A home snapshot is
 * saved by one HomeCacheStore and read back by another. OkHttp clients built for different tokens
 * are checked to share one disk cache. The fixed settings hold one server with a session on it,
 * and each test builds its fixtures from them.
 */
package com.dorrilin.emby

import android.graphics.Bitmap
import coil.memory.MemoryCache
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.HomeCacheStore
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The application as the manifest starts it: TvxApp and the container it builds. */
@RunWith(RobolectricTestRunner::class)
class AppContainerTest {

    /**
     * A getter, so each access reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private val server = StoredServer(id = "s1", baseUrl = "http://127.0.0.1:8096", name = "Home")
    private val settings = AppSettings(
        deviceId = "device-1",
        servers = listOf(server),
        session = StoredSession(serverId = "s1", userId = "u1", accessToken = "t1"),
    )

    @Test
    fun lowMemoryClearsTheImageMemoryCache() {
        val loader = app.container.getEmbyImageLoader(settings, server, settings.session, 128)
        val cache = loader.memoryCache!!
        // One 8x8 bitmap under one key makes exactly one entry, so an empty key set afterwards can
        // only come from onLowMemory clearing it.
        cache[MemoryCache.Key("poster")] = MemoryCache.Value(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        assertEquals(1, cache.keys.size)

        app.onLowMemory()

        assertTrue(cache.keys.isEmpty())
    }

    @Test
    fun unusedScopedCacheFoldersArePrunedOnceADay() {
        val root = File(app.cacheDir, "tvx_okhttp_cache")
        // 25 hours back (25 × 3,600,000 = 90,000,000 ms), just over a day, so these folders count
        // as unused.
        val dayAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000
        // The mtime is set after mkdirs, since creating a folder stamps it with the current time.
        fun folder(name: String, mtime: Long) = File(root, name).apply { mkdirs(); setLastModified(mtime) }
        // The protected names get the old mtime too, so their surviving shows they are kept for
        // being in use, not for being recent.
        val inUse = buildProtectedScopedCacheDirNames(settings).map { folder(it, dayAgo) }
        val stale = folder("stale", dayAgo)
        val recent = folder("recent", System.currentTimeMillis())

        app.container.maybePruneScopedCaches(settings)

        assertFalse(stale.exists())
        assertTrue(recent.exists())
        assertTrue(inUse.any { it.exists() && it.parentFile == root })
        // The marker keeps a second run on the same day from pruning again.
        val staleLater = folder("stale-later", dayAgo)
        app.container.maybePruneScopedCaches(settings)
        assertTrue(staleLater.exists())
    }

    @Test
    fun homeCacheIsReadBackFromItsFileByANewStore() = runBlocking {
        val snapshot = HomeCacheSnapshot(
            savedAtMs = 42L,
            views = ItemsResult(items = listOf(BaseItemDto(id = "v1", name = "电影"))),
            heroByViewId = mapOf("v1" to listOf(BaseItemDto(id = "m1", name = "纸灯笼"))),
        )
        HomeCacheStore(app, app.container.json).save("s1", "u1", server.baseUrl, snapshot)

        // A second store reads the file, so the match cannot come from the first store's memory.
        val fresh = HomeCacheStore(app, app.container.json)
        assertEquals(snapshot, fresh.load("s1", "u1", server.baseUrl))
        // The same server and URL with another user id finds nothing.
        assertNull(fresh.load("s1", "u2", server.baseUrl))
    }

    @Test
    fun aNewTokenSharesTheDirectoryCacheAndEarlierClientsKeepWorking() {
        // Only one response is queued, so only the request from the first client is served.
        val web = MockWebServer().apply { enqueue(MockResponse().setBody("ok")); start() }
        val server = server.copy(baseUrl = web.url("/").toString())
        val first = app.container.getEmbyOkHttp(settings, server, settings.session, 64)
        val renewed = app.container.getEmbyOkHttp(settings, server, settings.session!!.copy(accessToken = "t2"), 64)
        // The add-server probe takes a client without a session.
        app.container.getEmbyOkHttp(settings, server, null, 64)

        first.newCall(Request.Builder().url(web.url("/System/Info")).build()).execute().use {
            assertEquals("ok", it.body!!.string())
        }
        // Both clients hold the same Cache object, not merely equal ones.
        assertSame(first.cache, renewed.cache)
        web.shutdown()
    }
}
