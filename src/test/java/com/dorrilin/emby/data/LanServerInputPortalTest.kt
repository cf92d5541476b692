package com.dorrilin.emby.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanServerInputPortalTest {

    private val json = Json { ignoreUnknownKeys = true }
    private val received = mutableListOf<Pair<String, LanServerDraft>>()
    private var seed: LanServerDraft? = LanServerDraft(displayName = "客厅", host = "127.0.0.1")
    /**
     * The portal starts when the test instance is built. onDraftTest always reports failure, so
     * its 400 path is exercised.
     */
    private val portal = LanServerInputPortal(
        json = json,
        localIp = "127.0.0.1",
        seedDraftProvider = { seed },
        onDraftTest = { received += "test" to it; LanServerInputPortal.DraftActionResult(false, "连接失败") },
        onDraftSave = { received += "save" to it; LanServerInputPortal.DraftActionResult(true, "ok") },
        onDraftReceived = { received += "received" to it },
    )
    /**
     * The portal makes its own token, which is read back from the landing URL.
     */
    private val token = portal.landingUrl.substringAfter("token=")

    @After
    fun tearDown() = portal.close()

    private fun call(path: String, body: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${portal.port}$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream on error codes, so those replies are read from
        // errorStream.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to stream.use { String(it.readBytes()) }
    }

    @Test
    fun formForGoodTokenAndDraftsHandedToCallbacks() {
        assertEquals("http://127.0.0.1:${portal.port}/pair?token=$token", portal.landingUrl)
        val (code, page) = call("/pair?token=$token")
        assertEquals(200, code)
        assertTrue(page.contains("value=\"客厅\""))
        // Loading the form with a good token changes the status text.
        assertEquals("手机已连接", portal.status.value)
        assertEquals(403, call("/pair?token=wrong").first)
        // A submit without any token is refused with 403.
        assertEquals(403, call("/api/submit", "{}").first)

        // host is a full URL. The expected draft below takes scheme, port 8920 and path from it
        // over the port field, drops the trailing slash, trims the name, and leaves iconKey at its
        // default.
        val draft = """{"displayName":" 书房 ","host":"https://127.0.0.1:8920/emby/","port":8096,"iconKey":"https://x"}"""
        assertEquals(200 to "{\"ok\":true}", call("/api/submit?token=$token", draft))
        assertEquals("配置已回填", portal.status.value)
        // onDraftTest returned false, so the reply is 400 with ok false and the callback's
        // message.
        assertEquals(400 to """{"ok":false,"message":"连接失败"}""", call("/api/test?token=$token", draft))
        assertEquals(200, call("/api/save?token=$token", draft).first)
        assertEquals("控制台已保存", portal.status.value)

        val expected = LanServerDraft(displayName = "书房", scheme = "https", host = "127.0.0.1", port = 8920, path = "/emby")
        // Save fires onDraftReceived after onDraftSave, which makes four recorded calls for three
        // requests.
        assertEquals(listOf("received", "test", "save", "received").map { it to expected }, received)
    }

    @Test
    fun invalidDraftsAndUnknownRoutesAreRefused() {
        // No host, a blank host and non-JSON are each refused with 400, and no callback runs.
        assertEquals(400, call("/api/submit?token=$token", "{}").first)
        assertEquals(400, call("/api/save?token=$token", """{"host":" "}""").first)
        assertEquals(400, call("/api/test?token=$token", "not json").first)
        assertEquals(404, call("/nope?token=$token").first)
        assertEquals(emptyList<Any>(), received)
    }

    @Test
    fun iconSearchUsesTheSeedCatalogAndServesPreviewsByOpaqueId() {
        // A separate local server plays the catalog host: the first queued reply is the catalog
        // JSON, the second the image bytes.
        val server = MockWebServer().apply { start() }
        try {
            server.enqueue(MockResponse().setBody("""[{"name":"Netflix","url":"n.png","label":"NF"}]"""))
            server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("PNG"))
            val catalogUrl = server.url("/portal-icons.json").toString()
            // The seed now names this catalog, and the search has to use it.
            seed = LanServerDraft(host = "127.0.0.1", iconCatalogUrl = catalogUrl)

            // q=net finds Netflix, so the match ignores case.
            val (code, body) = call("/api/icon/search?token=$token&q=net")
            assertEquals(200, code)
            val result = json.parseToJsonElement(body).jsonObject
            assertEquals(catalogUrl, result["sourceUrl"]!!.jsonPrimitive.content)
            val item = result["items"]!!.jsonArray.single().jsonObject
            assertEquals("Netflix", item["name"]!!.jsonPrimitive.content)
            assertEquals("NF", item["label"]!!.jsonPrimitive.content)
            val preview = item["previewUrl"]!!.jsonPrimitive.content
            // The preview link is relative and carries an opaque id instead of the image URL.
            assertTrue(preview, preview.startsWith("/api/icon/image?token=$token&id="))
            assertEquals(200 to "PNG", call(preview))
            // The first request taken is the catalog fetch. The image came from n.png resolved
            // against the catalog URL.
            server.takeRequest()
            assertEquals("/n.png", server.takeRequest().path)

            // Another catalog than the seed's is refused.
            val other = call("/api/icon/search?token=$token&catalogUrl=http%3A%2F%2F127.0.0.1%2Fother.json")
            assertEquals(400, other.first)
            assertTrue(other.second.contains("catalog_url_locked"))
            // An id that was never registered is 404.
            assertEquals(404, call("/api/icon/image?token=$token&id=unknown").first)
        } finally {
            server.shutdown()
        }
    }
}
