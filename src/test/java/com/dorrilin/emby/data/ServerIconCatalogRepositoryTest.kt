/*
 * Tests ServerIconCatalogRepository against a MockWebServer. loadCatalog fetches and parses a JSON
 * catalog and caches it; searchIcons, resolveIcon and fetchBinary then work from the parsed items.
 * parseCatalogPayload is also fed directly with object-map and prefixed shapes. The failure cases
 * (malformed JSON, an ftp URL, a server error, a non-image content type and an oversized body) are
 * each expected to give ServerIconCatalog.Empty or null rather than throw.
 */
package com.dorrilin.emby.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServerIconCatalogRepositoryTest {

    /**
     * Started on construction so URLs can be built before enqueuing. JUnit creates a new instance
     * for each test method, so each test gets its own server, which tearDown shuts down.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun catalogLoadsFromUrlIsSearchedAndFetchesAnImage() = runBlocking {
        // Relative icon URLs in the catalog resolve against this base, which ends in a slash.
        val base = server.url("/img/")
        server.enqueue(MockResponse().setBody(
            """{"baseUrl":"$base","icons":[{"name":"Netflix","url":"netflix.png","aliases":["奈飞"]},
               {"name":"Prime Video","emoji":"📺"},{"name":"Nothing"}]}"""
        ))
        val url = server.url("/icons.json").toString()
        val catalog = ServerIconCatalogRepository.loadCatalog(url)
        val request = server.takeRequest()
        assertEquals("/icons.json", request.path)
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals(url, catalog.sourceUrl)
        // Netflix has a url and Prime Video an emoji, but Nothing has neither and is dropped. Each
        // kept item takes its name as its id.
        assertEquals(listOf("Netflix", "Prime Video"), catalog.items.map { it.id })
        assertEquals("${base}netflix.png", catalog.items[0].imageUrl)
        // A second load within ten minutes comes from the cache.
        assertEquals(catalog, ServerIconCatalogRepository.loadCatalog(url))
        assertEquals(1, server.requestCount)

        // Search matches the alias 奈飞. The query pv finds Prime Video even though pv is not a
        // substring of its name.
        assertEquals(listOf("Netflix"), ServerIconCatalogRepository.searchIcons(catalog, "奈飞").map { it.id })
        assertEquals(listOf("Prime Video"), ServerIconCatalogRepository.searchIcons(catalog, "pv").map { it.id })
        // resolveIcon finds the item from the key prime-video, which differs from the id Prime
        // Video in case and separator.
        assertEquals("📺", ServerIconCatalogRepository.resolveIcon("prime-video", catalog)?.emoji)

        val png = byteArrayOf(-119, 80, 78, 71)
        // The body bytes must come back unchanged, together with the Content-Type the server
        // declared.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)))
        val payload = ServerIconCatalogRepository.fetchBinary(catalog.items[0].imageUrl)!!
        assertEquals("/img/netflix.png", server.takeRequest().path)
        assertEquals("image/png", payload.mimeType)
        assertArrayEquals(png, payload.bytes)
    }

    @Test
    fun catalogShapesAndRejectedImages() = runBlocking {
        // A flat object maps each key either to one image path or to a list of URLs. A relative
        // path resolves against the catalog URL's folder, so logos/emby.png under /c/list.json
        // becomes /c/logos/emby.png. Each list entry becomes its own item sharing the key as id.
        val parsed = ServerIconCatalogRepository.parseCatalogPayload(
            "http://127.0.0.1/c/list.json",
            """{"Emby":"logos/emby.png","Plex":["https://127.0.0.1/p1.png","https://127.0.0.1/p2.png"]}""",
        )
        assertEquals(
            listOf("Emby" to "http://127.0.0.1/c/logos/emby.png", "Plex" to "https://127.0.0.1/p1.png", "Plex" to "https://127.0.0.1/p2.png"),
            parsed.items.map { it.id to it.imageUrl },
        )
        // A base without its trailing slash still names a folder, and an object where a string
        // belongs reads as absent instead of failing the whole catalog.
        val prefixed = ServerIconCatalogRepository.parseCatalogPayload(
            "http://127.0.0.1/c/list.json",
            """{"prefix":"http://127.0.0.1/img","icons":[{"name":{"zh":"奈飞"},"id":"Netflix","url":"n.png","tags":[{},"nf"]}]}""",
        )
        // With name unreadable, the id field supplies the item id, and the bad tag entry does not
        // stop the item from loading.
        assertEquals(listOf("Netflix" to "http://127.0.0.1/img/n.png"), prefixed.items.map { it.id to it.imageUrl })
        // Malformed JSON yields the Empty catalog instead of throwing.
        assertEquals(ServerIconCatalog.Empty, ServerIconCatalogRepository.parseCatalogPayload("http://127.0.0.1/", "{oops"))
        // An ftp URL gives Empty too, and no response is queued for it.
        assertEquals(ServerIconCatalog.Empty, ServerIconCatalogRepository.loadCatalog("ftp://127.0.0.1/x"))

        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(ServerIconCatalog.Empty, ServerIconCatalogRepository.loadCatalog(server.url("/down.json").toString()))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>"))
        // A text/html reply is rejected even though its status is 200.
        assertNull(ServerIconCatalogRepository.fetchBinary(server.url("/a.png").toString()))
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("12345"))
        // A five-byte body with maxBytes = 4 is rejected, so the limit is checked against the body
        // length.
        assertNull(ServerIconCatalogRepository.fetchBinary(server.url("/b.png").toString(), maxBytes = 4))
    }
}
