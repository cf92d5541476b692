/*
 * Checks that ScreenCacheStore writes screen rows to a file per namespace and key under the app
 * cache folder, and reads them back through brand-new store instances. Each read uses a fresh
 * store, so the assertion reaches the file on disk rather than a copy held in memory. The tests
 * also cover a key with no entry, two overlapping delayed saves, and a file whose contents are not
 * JSON.
 */
package com.dorrilin.emby.data

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenCacheStoreTest {

    private val json = Json { ignoreUnknownKeys = true }
    private val context = RuntimeEnvironment.getApplication()
    private val rows = ListSerializer(String.serializer())

    /**
     * Lists the files under tvx_screen_cache/<namespace> in the Robolectric cache folder.
     * listFiles returns null when that folder does not exist, and orEmpty turns this into an empty
     * list.
     */
    private fun cacheFiles(namespace: String): List<File> =
        File(context.cacheDir, "tvx_screen_cache/$namespace").listFiles().orEmpty().toList()

    @Test
    fun savedEntryIsReadBackFromFileWithoutNativeLibrary() = runBlocking {
        // The round trip below only proves the file path because the native cache library is not
        // available here.
        assertFalse(RustCacheNative.isAvailable())
        ScreenCacheStore(context, json).save("home", "server-1", listOf("a", "b"), rows, savedAtMs = 42L)

        // A new store has an empty memory cache, so this read goes to the file.
        val entry = ScreenCacheStore(context, json).load("home", "server-1", rows)
        assertEquals(ScreenCacheEntry(42L, listOf("a", "b")), entry)
        // One save for key server-1 is expected to leave exactly one file in the home namespace.
        assertEquals(1, cacheFiles("home").size)
        // A different key in the same namespace has no entry and must read as null rather than
        // throw.
        assertNull(ScreenCacheStore(context, json).load("home", "server-2", rows))
    }

    @Test
    fun scheduledSavesKeepOnlyTheNewestAndCorruptFilesReadAsMissing() = runBlocking {
        val store = ScreenCacheStore(context, json)
        // The older write, due later, is cancelled rather than landing over the newer one.
        store.scheduleSave("views", "k", listOf("old"), rows, savedAtMs = 1L, delayMs = 500L)
        store.scheduleSave("views", "k", listOf("new"), rows, savedAtMs = 2L, delayMs = 100L)
        // Sleeps past the 500 ms delay, so the older write would already have run if it had not
        // been cancelled.
        Thread.sleep(900)
        assertEquals(ScreenCacheEntry(2L, listOf("new")), ScreenCacheStore(context, json).load("views", "k", rows))

        // Overwrites the only file with broken JSON, which the next fresh store must report as a
        // missing entry.
        cacheFiles("views").single().writeText("{not json")
        assertNull(ScreenCacheStore(context, json).load("views", "k", rows))
    }
}
