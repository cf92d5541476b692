package com.dorrilin.emby.data

import java.util.Collections
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanRemoteControlPortalTest {

    /**
     * Keeps the raw bytes so poster replies can be compared byte for byte; text decodes them as
     * UTF-8 for JSON.
     */
    private class Reply(val code: Int, val contentType: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    // The same Json that AppContainer hands the portal.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val http = OkHttpClient()
    /**
     * Synchronized because the callbacks may run on the portal's own threads rather than the test
     * thread.
     */
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var stateFails = false
    private var viewsFail = false
    private lateinit var portal: LanRemoteControlPortal

    @Before
    fun start() {
        portal = open(0)
    }

    /**
     * Port 0 lets the system choose, and the chosen port is read back from portal.port. Passing a
     * known port reopens on it.
     */
    private fun open(port: Int) =
        LanRemoteControlPortal(
            json = json,
            localIp = "127.0.0.1",
            token = TOKEN,
            port = port,
            getState = {
                check(!stateFails) { "hub gone" }
                RemoteConsoleState(route = "player", routeLabel = "播放", playerActive = true, mediaTitle = "Big Buck", positionMs = 30_000, durationMs = 120_000)
            },
            onCommand = { type, arg, arg2, arg3 -> calls.add("$type $arg $arg2 $arg3") },
            getCatalogServers = {
                RemoteCatalogServersResponse(activeServerId = "s1", items = listOf(RemoteCatalogServer("s1", "家里", active = true, loggedIn = true)))
            },
            getCatalogViews = { serverId ->
                calls.add("views $serverId")
                if (viewsFail) RemoteCatalogViewsResponse(ok = false, error = "not_logged_in")
                else RemoteCatalogViewsResponse(items = listOf(RemoteCatalogItem(id = "views-$serverId", isFolder = true)))
            },
            getCatalogItems = { serverId, parentId -> RemoteCatalogItemsResponse(parentId = parentId, items = listOf(RemoteCatalogItem(id = "items-$serverId", playable = true))) },
            searchCatalogItems = { serverId, query -> RemoteCatalogItemsResponse(items = listOf(RemoteCatalogItem(id = "search-$serverId", name = query))) },
            getCatalogEpisodes = { serverId, seasonId -> RemoteCatalogItemsResponse(parentId = seasonId, items = listOf(RemoteCatalogItem(id = "ep-$serverId", episodeLabel = "S1 E2"))) },
            getCatalogSources = { serverId, itemId -> RemoteCatalogSourcesResponse(itemId = itemId, items = listOf(RemoteSourceOption(id = "src-$serverId", label = "1080p"))) },
            getDanmakuSettings = { RemoteDanmakuSettingsResponse(enabled = true, interfaceUrl = "http://127.0.0.1:9/api/v1/x") },
            saveDanmakuSettings = { request ->
                calls.add("save ${request.interfaceUrl} ${request.enabled} ${request.visible}")
                if (request.interfaceUrl == "nope") {
                    RemoteDanmakuSettingsResponse(ok = false, message = "地址无效", error = "invalid_interface_url")
                } else {
                    // Echoes the request, so the test can see which fields reached the callback.
                    // visible counts as true unless it is explicitly false.
                    RemoteDanmakuSettingsResponse(enabled = request.enabled == true, visible = request.visible != false, interfaceUrl = request.interfaceUrl.orEmpty(), message = "弹幕源已保存")
                }
            },
            getPoster = { serverId, itemId, tag ->
                calls.add("poster $serverId $itemId $tag")
                if (itemId == "m1") RemotePosterPayload(mimeType = "image/png", bytes = byteArrayOf(1, 2, 3)) else null
            },
            emitDiagnosticError = { message -> calls.add("diag $message") },
            emitStateRefreshError = { calls.add("state error") },
        )

    @After
    fun stop() = portal.close()

    /**
     * Appends the token as the last parameter, with & when the path already has a query. token =
     * null sends none, for the refusal cases.
     */
    private fun call(pathAndQuery: String, body: String? = null, token: String? = TOKEN): Reply {
        val sep = if ('?' in pathAndQuery) "&" else "?"
        val url = "http://127.0.0.1:${portal.port}$pathAndQuery" + (token?.let { "${sep}token=$it" } ?: "")
        val request = Request.Builder().url(url)
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        // use closes the response after the whole body has been read.
        return http.newCall(request).execute().use { Reply(it.code, it.header("Content-Type"), it.body!!.bytes()) }
    }

    private fun <T> Reply.decode(serializer: KSerializer<T>): T = json.decodeFromString(serializer, text)

    @Test
    fun landingPageNeedsTheToken() {
        // The landing URL already carries the token, so it opens the page as is.
        assertEquals("http://127.0.0.1:${portal.port}/?token=$TOKEN", portal.landingUrl)
        val page = http.newCall(Request.Builder().url(portal.landingUrl).build()).execute().use { it.code to it.body!!.string() }
        assertEquals(200, page.first)
        // The served page embeds the token in a script constant.
        assertTrue(page.second.contains("const token = \"$TOKEN\";"))

        assertEquals(403, call("/", token = "wrong").code)
        assertEquals(403, call("/", token = null).code)
        assertEquals(403, call("/api/state", token = null).code)
        assertEquals(403, call("/api/command", """{"type":"BACK"}""", token = "wrong").code)
        // No refused request reached any callback, not even the error reporters.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun aClosedPortalFreesItsPortForTheNextAtOnce() {
        // As a token refresh restarts the portal on the pinned port while it waits in accept. The
        // old socket's release races the new bind, so it restarts 20 times.
        val port = portal.port
        // Each open must bind the port that the closed portal has just released.
        repeat(20) {
            Thread.sleep(20)
            portal.close()
            portal = open(port)
        }
        // The last portal answers on the reused port.
        assertEquals(200, call("/api/state").code)
    }

    @Test
    fun stateIsServedAndAFailingHubIsReported() {
        val state = call("/api/state").decode(RemoteStateResponse.serializer()).state
        assertEquals("Big Buck", state.mediaTitle)
        assertEquals(30_000L, state.positionMs)
        assertTrue(state.playerActive)

        stateFails = true
        // The throwing getState yields 500, and it is reported through emitStateRefreshError only,
        // not emitDiagnosticError.
        assertEquals(500, call("/api/state").code)
        assertEquals(listOf("state error"), calls)
    }

    @Test
    fun everyKindOfCommandReachesOnCommand() {
        // Every enum entry, sent by its name with all three args, must be accepted and forwarded
        // unchanged and in order.
        RemoteCommandType.entries.forEach { type ->
            val reply = call("/api/command", """{"type":"${type.name}","arg":"a","arg2":"b","arg3":"c"}""")
            assertEquals(200, reply.code)
            assertTrue(reply.decode(RemoteCommandAck.serializer()).ok)
        }
        assertEquals(RemoteCommandType.entries.map { "$it a b c" }, calls)

        // The page sends only the fields it has; an alias names the same command.
        calls.clear()
        assertEquals(200, call("/api/command", """{"type":"dpad_up"}""").code)
        // Missing args arrive as null, which the template prints as the word null.
        assertEquals(listOf("KEY_UP null null null"), calls)

        assertEquals(400, call("/api/command", """{"type":"FLY"}""").code)
        assertEquals(400, call("/api/command", "not json").code)
        // The unknown type and the non-JSON body were both refused before onCommand and produced
        // no diagnostic.
        assertEquals(1, calls.size)
    }

    @Test
    fun catalogEndpointsPassTheirQueryToTheCallbacksAndCacheGoodAnswers() {
        val servers = call("/api/catalog/servers").decode(RemoteCatalogServersResponse.serializer())
        assertEquals("s1", servers.activeServerId)
        assertTrue(servers.items.single().loggedIn)

        // A failed answer is not cached; a good one is, per server.
        viewsFail = true
        // The failed answer reaches the page as returned, error included.
        assertEquals("not_logged_in", call("/api/catalog/views?serverId=s1").decode(RemoteCatalogViewsResponse.serializer()).error)
        viewsFail = false
        // Two good calls for s1 but only one more callback run: the good answer was cached per
        // server, while the earlier failure was not.
        repeat(2) {
            assertEquals("views-s1", call("/api/catalog/views?serverId=s1").decode(RemoteCatalogViewsResponse.serializer()).items.single().id)
        }
        // A page without a chosen server sends no serverId.
        assertEquals("views-null", call("/api/catalog/views").decode(RemoteCatalogViewsResponse.serializer()).items.single().id)
        assertEquals(listOf("views s1", "views s1", "views null"), calls)

        val items = call("/api/catalog/items?parentId=p9&serverId=s1").decode(RemoteCatalogItemsResponse.serializer())
        assertEquals("p9", items.parentId)
        assertTrue(items.items.single().playable)

        // The percent-encoded term and the + are decoded before searchCatalogItems sees them; the
        // callback echoes the term as the name.
        val search = call("/api/catalog/search?q=%E6%98%9F%E9%99%85+2&serverId=s1").decode(RemoteCatalogItemsResponse.serializer())
        assertEquals("星际 2", search.items.single().name)

        // The itemId query parameter is passed as the season id.
        val episodes = call("/api/catalog/episodes?itemId=season7&serverId=s1").decode(RemoteCatalogItemsResponse.serializer())
        assertEquals("season7", episodes.parentId)
        assertEquals("S1 E2", episodes.items.single().episodeLabel)

        val sources = call("/api/catalog/sources?itemId=m1&serverId=s1").decode(RemoteCatalogSourcesResponse.serializer())
        assertEquals("m1", sources.itemId)
        assertEquals(RemoteSourceOption(id = "src-s1", label = "1080p"), sources.items.single())

        assertEquals(404, call("/api/catalog/nothing").code)
    }

    @Test
    fun posterBytesComeFromTheCallbackOnce() {
        // Two requests but one callback call: the first good poster is cached along with its MIME
        // type.
        repeat(2) {
            val reply = call("/api/poster?itemId=m1&tag=t1&serverId=s1")
            assertEquals(200, reply.code)
            assertEquals("image/png", reply.contentType)
            assertArrayEquals(byteArrayOf(1, 2, 3), reply.bytes)
        }
        // Only m1 has a poster, so none gets null and a 404. The missing tag and serverId are
        // passed as null.
        assertEquals(404, call("/api/poster?itemId=none").code)
        // Without itemId the request is refused before the callback runs.
        assertEquals(400, call("/api/poster").code)
        assertEquals(listOf("poster s1 m1 t1", "poster null none null"), calls)
    }

    @Test
    fun danmakuSettingsAreReadAndSaved() {
        // GET returns the callback's settings as they are; the interface URL is not normalized on
        // the way out.
        val current = call("/api/settings/danmaku").decode(RemoteDanmakuSettingsResponse.serializer())
        assertTrue(current.enabled)
        assertEquals("http://127.0.0.1:9/api/v1/x", current.interfaceUrl)

        // A POST body to the same path saves, and the callback's answer becomes the response body.
        val saved = call("/api/settings/danmaku", """{"interfaceUrl":"http://127.0.0.1:8/api/v1/y","enabled":true,"visible":false}""")
        assertEquals(200, saved.code)
        val savedBody = saved.decode(RemoteDanmakuSettingsResponse.serializer())
        assertEquals("http://127.0.0.1:8/api/v1/y", savedBody.interfaceUrl)
        assertFalse(savedBody.visible)

        // A rejected save is answered 400 with the callback's message and error, which the page shows.
        val rejected = call("/api/settings/danmaku", """{"interfaceUrl":"nope"}""")
        assertEquals(400, rejected.code)
        val rejectedBody = rejected.decode(RemoteDanmakuSettingsResponse.serializer())
        assertEquals("invalid_interface_url", rejectedBody.error)
        assertEquals("地址无效", rejectedBody.message)
        // The rejected body lacked enabled and visible, and both reached the callback as null.
        assertEquals(listOf("save http://127.0.0.1:8/api/v1/y true false", "save nope null null"), calls)
    }

    private companion object {
        /**
         * Shared by open and call; a request with a missing or different token is refused.
         */
        const val TOKEN = "0a1b2c3d4e5f6789"
    }
}
