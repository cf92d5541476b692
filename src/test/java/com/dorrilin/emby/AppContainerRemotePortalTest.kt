/*
 * Robolectric test that builds a real AppContainer whose remote portal talks to a MockWebServer
 * standing in for the media server, and calls the portal over loopback. Setup writes three servers
 * and the remote-control settings, creates the container and waits until the portal reports
 * running. Each test calls portal endpoints with the token through OkHttp. It checks both the
 * decoded response and the requests the dispatcher recorded: path, token header and query
 * parameters. Teardown turns remote control off through the settings and waits for the portal to
 * stop before shutting the mock server down.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.AppPreferences
import com.dorrilin.emby.data.RemoteCatalogItemsResponse
import com.dorrilin.emby.data.RemoteCatalogServer
import com.dorrilin.emby.data.RemoteCatalogServersResponse
import com.dorrilin.emby.data.RemoteCatalogSourcesResponse
import com.dorrilin.emby.data.RemoteCatalogViewsResponse
import com.dorrilin.emby.data.RemoteCommandType
import com.dorrilin.emby.data.RemoteDanmakuSettingsResponse
import com.dorrilin.emby.data.RemoteSourceOption
import com.dorrilin.emby.data.RemoteStateResponse
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The portal as AppContainer starts it from the settings, answering from an Emby server on
 * MockWebServer. Server "a" is the active session, "b" has a session of its own, "c" none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppContainerRemotePortalTest {

    /**
     * Answers by path, so every server entry in the settings can point at this one mock.
     */
    private val emby = MockWebServer()
    /**
     * Synchronized because the dispatcher adds entries on MockWebServer's threads while the tests
     * read and clear the list.
     */
    private val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    private val http = OkHttpClient()
    private lateinit var container: AppContainer
    /**
     * The settings ask for port 0, so the port in actual use is read back from the landing URL
     * during setup.
     */
    private var port = 0

    @Before
    fun start() = runBlocking {
        // The container starts the portal only when the machine has a LAN IPv4; the test itself
        // talks to it on loopback (the portal listens on every address).
        emby.dispatcher = object : Dispatcher() {
            // Every request is recorded before it is answered, even ones that end in 404. Order
            // matters: the Episode query is tested before the plain "/Items" case because both end
            // in "/Items".
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val url = request.requestUrl!!
                val path = url.encodedPath.substringAfter("/emby/")
                return when {
                    path == "Items/m1/Images/Primary" ->
                        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(POSTER))
                    // The second source has no Id or Name; the sources test expects it to come
                    // back as "source-1".
                    path == "Items/m1/PlaybackInfo" -> json(
                        """{"MediaSources":[{"Id":"ms1","Name":"1080p","Container":"mkv","MediaStreams":[{"Type":"Video","Codec":"h264","Width":1920,"Height":1080},{"Type":"Audio","Codec":"aac"}]},{"MediaStreams":[]}]}"""
                    )
                    path.endsWith("/Views") -> json("""{"Items":[{"Id":"v1","Name":"电影","Type":"CollectionFolder","CollectionType":"movies"}]}""")
                    path.endsWith("/Items/v1") -> json("""{"Id":"v1","Name":"电影"}""")
                    path.endsWith("/Items/se1") -> json("""{"Id":"se1","Name":"剧","Type":"Series"}""")
                    // The Season folder here is absent from the episodes result, which holds a
                    // single entry.
                    path.endsWith("/Items") && url.queryParameter("IncludeItemTypes") == "Episode" -> json(
                        """{"Items":[{"Id":"e2","Name":"二","Type":"Episode","ParentIndexNumber":1,"IndexNumber":2},{"Id":"s1x","Type":"Season","IsFolder":true}]}"""
                    )
                    // The Folder entry is absent from the items and search results, which keep
                    // only m1.
                    path.endsWith("/Items") -> json(
                        """{"Items":[{"Id":"m1","Name":"Movie","Type":"Movie","ProductionYear":2008,"ImageTags":{"Primary":"t1"}},{"Id":"f1","Type":"Folder","IsFolder":true}]}"""
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        emby.start()
        val app = RuntimeEnvironment.getApplication()
        // All three servers share this base URL. Server "b" has no name, so the portal lists it
        // under the URL itself.
        val base = emby.url("/").toString()
        // Saved before the container starts reading: in DataStore 1.1.1 a `data` collection that
        // begins during a write can take the old file under the new version and then drop the new
        // value, leaving the container with the previous test's settings (portal never started).
        AppPreferences(app, Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }).update {
            it.copy(
                servers = listOf(
                    StoredServer(id = "a", baseUrl = base, name = "家里"),
                    StoredServer(id = "b", baseUrl = base),
                    StoredServer(id = "c", baseUrl = base, name = "公司"),
                ),
                session = StoredSession(serverId = "a", userId = "u1", accessToken = "tok-a"),
                sessionsByServer = mapOf("b" to StoredSession(serverId = "b", userId = "u2", accessToken = "tok-b")),
                remoteControlEnabled = true,
                remoteControlToken = TOKEN,
                remoteControlPort = 0,
            )
        }
        // Built only after the write above has finished.
        container = AppContainer(app)
        // Waits up to 15 seconds for the container's watch loop to start the portal.
        val state = withTimeout(15_000) { container.remotePortalState.first { it.running } }
        port = state.landingUrl!!.toHttpUrl().port
        // The landing URL has the form "localIp:port/?token=…".
        assertEquals("${state.localIp}:$port/?token=$TOKEN", state.landingUrl!!.substringAfter("http://"))
    }

    @After
    fun stop() = runBlocking {
        // Setup can fail before the container exists; there is then nothing to stop.
        if (!::container.isInitialized) return@runBlocking
        // Turned off through the settings, so the container's watch loop does not start it again.
        container.prefs.update { it.copy(remoteControlEnabled = false) }
        // Waits for the portal to stop, so the next test starts its own portal from fresh
        // settings.
        withTimeout(15_000) { container.remotePortalState.first { !it.running } }
        emby.shutdown()
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Adds the token as a query parameter with "?" or "&", and POSTs JSON only when a body is
     * given; otherwise it sends a GET. Callers must close the response.
     */
    private fun call(pathAndQuery: String, body: String? = null): okhttp3.Response {
        val sep = if ('?' in pathAndQuery) "&" else "?"
        val request = Request.Builder().url("http://127.0.0.1:$port$pathAndQuery${sep}token=$TOKEN")
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        return http.newCall(request).execute()
    }

    /**
     * Decodes with the container's own Json configuration, the same one the portal uses.
     */
    private fun <T> get(pathAndQuery: String, serializer: KSerializer<T>, body: String? = null): T =
        call(pathAndQuery, body).use { container.json.decodeFromString(serializer, it.body!!.string()) }

    /**
     * single fails on zero or several matches, so each check also proves that the portal called
     * that path exactly once.
     */
    private fun sent(path: String): RecordedRequest = requests.single { it.requestUrl!!.encodedPath == path }

    @Test
    fun stateAndCommandsGoThroughTheHub() = runBlocking {
        // A navigation update should come back as the routeLabel in the portal's state.
        container.remoteControlHub.updateNavigation("home", "首页")
        assertEquals("首页", get("/api/state", RemoteStateResponse.serializer()).state.routeLabel)

        // UNDISPATCHED runs the async body at once up to its suspension in commands.first(), so
        // the collector is already waiting before the command is posted.
        val received = async(start = CoroutineStart.UNDISPATCHED) { container.remoteControlHub.commands.first() }
        call("/api/command", """{"type":"PLAY_ITEM","arg":"m1","arg3":"b"}""").use { assertEquals(200, it.code) }
        val command = withTimeout(5_000) { received.await() }
        assertEquals(RemoteCommandType.PLAY_ITEM, command.type)
        // Commands from the portal are tagged "lan-web", and the arg2 missing from the body
        // arrives as null.
        assertEquals("lan-web", command.source)
        assertEquals(listOf("m1", null, "b"), listOf(command.arg, command.arg2, command.arg3))
        assertEquals("PLAY_ITEM", get("/api/state", RemoteStateResponse.serializer()).state.lastCommand)
    }

    @Test
    fun viewsComeFromTheChosenServerOrTheActiveSession() {
        // Server "b" is listed by its URL because it has no name, and "c" shows as not logged in
        // because it has no session.
        val servers = get("/api/catalog/servers", RemoteCatalogServersResponse.serializer())
        assertEquals("a", servers.activeServerId)
        assertEquals(
            listOf(
                RemoteCatalogServer("a", "家里", active = true, loggedIn = true),
                RemoteCatalogServer("b", emby.url("/").toString(), active = false, loggedIn = true),
                RemoteCatalogServer("c", "公司", active = false, loggedIn = false),
            ),
            servers.items,
        )

        // Without a serverId, the portal uses the active session: user u1 with token tok-a.
        val active = get("/api/catalog/views", RemoteCatalogViewsResponse.serializer())
        assertEquals("v1", active.items.single().id)
        assertTrue(active.items.single().isFolder)
        assertEquals("tok-a", sent("/emby/Users/u1/Views").getHeader("X-Emby-Token"))

        assertTrue(get("/api/catalog/views?serverId=b", RemoteCatalogViewsResponse.serializer()).ok)
        assertEquals("tok-b", sent("/emby/Users/u2/Views").getHeader("X-Emby-Token"))

        // Server "c" has no session, so the portal answers not_logged_in without contacting the
        // server; the count of 2 proves it.
        assertEquals("not_logged_in", get("/api/catalog/views?serverId=c", RemoteCatalogViewsResponse.serializer()).error)
        assertEquals(2, requests.size)
    }

    @Test
    fun itemsSearchAndEpisodesAskEmbyAndKeepWhatCanBeBrowsed() {
        // The movie's imageTag comes from ImageTags.Primary. The listing request asks for direct
        // children only (Recursive false), with a limit of 250.
        val items = get("/api/catalog/items?parentId=v1&serverId=a", RemoteCatalogItemsResponse.serializer())
        assertEquals("电影", items.title)
        val movie = items.items.single()
        assertEquals(listOf("m1", "t1", "2008"), listOf(movie.id, movie.imageTag, movie.productionYear.toString()))
        assertTrue(movie.playable)
        val listing = sent("/emby/Users/u1/Items").requestUrl!!
        assertEquals(listOf("v1", "false", "250"), listOf("ParentId", "Recursive", "Limit").map { listing.queryParameter(it) })

        // The search below hits the same path, so the list is cleared for sent() to find exactly
        // one request.
        requests.clear()
        val found = get("/api/catalog/search?q=%E6%98%9F%E9%99%85&serverId=a", RemoteCatalogItemsResponse.serializer())
        assertEquals(listOf("m1"), found.items.map { it.id })
        val search = sent("/emby/Users/u1/Items").requestUrl!!
        assertEquals(listOf("星际", "true", "Movie,Series,Episode"), listOf("SearchTerm", "Recursive", "IncludeItemTypes").map { search.queryParameter(it) })

        requests.clear()
        // Two calls are expected: one for the series item and one recursive listing under it. "S1
        // E2" comes from ParentIndexNumber 1 and IndexNumber 2.
        val episodes = get("/api/catalog/episodes?itemId=se1&serverId=a", RemoteCatalogItemsResponse.serializer())
        assertEquals("S1 E2", episodes.items.single().episodeLabel)
        val episodeListing = sent("/emby/Users/u1/Items").requestUrl!!
        assertEquals(listOf("se1", "true"), listOf("ParentId", "Recursive").map { episodeListing.queryParameter(it) })
        assertEquals("tok-a", sent("/emby/Users/u1/Items/se1").getHeader("X-Emby-Token"))
    }

    @Test
    fun sourcesComeFromPlaybackInfoAndThePosterFromEmbyImages() {
        // The label joins the source name, the width x height and the video codec.
        val sources = get("/api/catalog/sources?itemId=m1", RemoteCatalogSourcesResponse.serializer())
        assertEquals(
            listOf(
                RemoteSourceOption(id = "ms1", label = "1080p · 1920x1080 / h264", container = "mkv", width = 1920, height = 1080),
                RemoteSourceOption(id = "source-1", label = "source-1"),
            ),
            sources.items,
        )
        val info = sent("/emby/Items/m1/PlaybackInfo")
        assertEquals("u1", info.requestUrl!!.queryParameter("UserId"))
        assertEquals("tok-a", info.getHeader("X-Emby-Token"))

        // The poster request is proxied with server b's token; MaxWidth 360 and the tag are
        // forwarded, and the body passes through byte for byte.
        call("/api/poster?itemId=m1&tag=t1&serverId=b").use {
            assertEquals(200, it.code)
            assertEquals("image/png", it.header("Content-Type"))
            assertArrayEquals(POSTER, it.body!!.bytes())
        }
        val poster = sent("/emby/Items/m1/Images/Primary")
        assertEquals(listOf("360", "t1"), listOf("MaxWidth", "tag").map { poster.requestUrl!!.queryParameter(it) })
        assertEquals("tok-b", poster.getHeader("X-Emby-Token"))
    }

    @Test
    fun danmakuSettingsAreReadAndABadUrlIsRefused() = runBlocking {
        // With nothing configured, the URL is empty, the "not configured" message is returned and
        // danmaku is off.
        val current = get("/api/settings/danmaku", RemoteDanmakuSettingsResponse.serializer())
        assertEquals(listOf("", "未配置弹幕源地址"), listOf(current.interfaceUrl, current.message))
        assertFalse(current.enabled)

        // A URL containing a space is refused with 400, and the stored interfaceUrl stays empty.
        call("/api/settings/danmaku", """{"interfaceUrl":"http://bad host/api/v1/x","enabled":true}""").use {
            assertEquals(400, it.code)
            assertEquals("invalid_interface_url", container.json.decodeFromString(RemoteDanmakuSettingsResponse.serializer(), it.body!!.string()).error)
        }
        assertEquals("", container.prefs.get().danmakuSource.interfaceUrl)

        // A valid URL is saved and enabled. The same body sets visible to false, which is stored
        // under danmakuDisplay rather than danmakuSource.
        val good = "http://127.0.0.1:9/api/v1/abc"
        val saved = get("/api/settings/danmaku", RemoteDanmakuSettingsResponse.serializer(), """{"interfaceUrl":"$good","enabled":true,"visible":false}""")
        assertEquals("弹幕源已保存并启用", saved.message)
        val settings = container.prefs.get()
        assertEquals(good, settings.danmakuSource.interfaceUrl)
        assertTrue(settings.danmakuSource.enabled)
        assertFalse(settings.danmakuDisplay.visible)
        assertEquals(good, get("/api/settings/danmaku", RemoteDanmakuSettingsResponse.serializer()).interfaceUrl)
    }

    /**
     * TOKEN is stored in the settings during setup and appended by call(). POSTER is the image
     * body the mock serves, compared byte for byte.
     */
    private companion object {
        const val TOKEN = "5f0e7c2a9b314d6e8a1c0b2d4e6f8a10"
        val POSTER = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
    }
}
