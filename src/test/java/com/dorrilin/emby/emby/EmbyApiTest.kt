/*
 * Checks EmbyApi's HTTP contract. Each test queues a canned JSON reply, makes a call, and then
 * inspects the recorded request's method, path, query, headers and body alongside the parsed
 * model. Requests are taken in the order they were sent, so each take() matches one earlier call,
 * including calls that failed. Replies outside 2xx are expected to surface as EmbyHttpException
 * carrying the status code.
 */
package com.dorrilin.emby.emby

import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** EmbyApi over the client EmbyOkHttp.create builds, against a MockWebServer on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmbyApiTest {

    /**
     * ignoreUnknownKeys lets replies carry fields the models lack, such as Unknown in the views
     * reply. explicitNulls = false omits null properties when encoding, which matches the start
     * report below having no key for its null subtitle index.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val web = MockWebServer().apply { start() }
    /**
     * The base URL has no path, yet every recorded path starts with /emby, so that prefix is added
     * on the client side.
     */
    private val server = StoredServer(id = "s1", baseUrl = "http://127.0.0.1:${web.port}")
    private val session = StoredSession(serverId = "s1", userId = "u1", accessToken = "tok")
    /**
     * A fresh temp folder per test holds the HTTP cache and is deleted in tearDown.
     */
    private val cacheDir: File = Files.createTempDirectory("emby-api").toFile()

    @After
    fun tearDown() {
        web.shutdown()
        cacheDir.deleteRecursively()
    }

    /**
     * Builds a client with device id dev-1, a 1 MiB cache and no SOCKS proxy. A null session
     * stands for a user who has not signed in.
     */
    private fun api(session: StoredSession? = this.session): EmbyApi {
        val client = EmbyOkHttp.create(server, "dev-1", session, cacheDir, 1024L * 1024L, null)
        return EmbyApi.create(json, server, client)
    }

    private fun enqueue(body: String, code: Int = 200) {
        web.enqueue(MockResponse().setResponseCode(code).setBody(body))
    }

    private fun take(): RecordedRequest = web.takeRequest()

    /**
     * Reads the recorded body as UTF-8 and parses it as a JSON object. Reading drains the body
     * buffer, so call this once per request.
     */
    private fun RecordedRequest.body(): JsonObject = json.parseToJsonElement(body.readUtf8()).jsonObject

    /**
     * Fails when block returns normally. Any exception other than EmbyHttpException propagates and
     * fails the test as well.
     */
    private suspend fun expectHttpError(code: Int, block: suspend () -> Unit) {
        try {
            block()
            fail("expected HTTP $code")
        } catch (e: EmbyHttpException) {
            assertEquals(code, e.code)
        }
    }

    @Test
    fun probeReadsPublicInfoAndFallsBackToPublicUsers() = runBlocking {
        val api = api(session = null)
        // The test checks ServerName and Version from the reply and the request path.
        enqueue("""{"Id":"srv","ServerName":"Home","Version":"4.8"}""")
        val info = api.getSystemInfoPublic()
        assertEquals("Home", info.serverName)
        assertEquals("4.8", info.version)
        assertEquals("/emby/System/Info/Public", take().path)

        // A 404 with an empty body must throw rather than return an empty info object.
        enqueue("", code = 404)
        expectHttpError(404) { api.getSystemInfoPublic() }
        // The failed request is still taken off the queue, so the next take() sees the
        // public-users call.
        take()
        enqueue("""[{"Id":"u1","Name":"alice"}]""")
        assertEquals("alice", api.getPublicUsers().single().name)
        assertEquals("/emby/Users/Public", take().path)
    }

    @Test
    fun loginByNameSendsUsernameAndPwAndReadsTheToken() = runBlocking {
        val api = api(session = null)
        // SessionInfo is an empty object, which must parse without error.
        enqueue("""{"User":{"Id":"u1","Name":"alice"},"AccessToken":"t-1","SessionInfo":{}}""")
        val auth = api.authenticateByName("alice", "secret")
        assertEquals("u1", auth.user?.id)
        assertEquals("alice", auth.user?.name)
        assertEquals("t-1", auth.accessToken)

        val req = take()
        assertEquals("POST", req.method)
        assertEquals("/emby/Users/AuthenticateByName", req.path)
        val body = req.body()
        assertEquals("alice", body["Username"]?.jsonPrimitive?.content)
        assertEquals("secret", body["Pw"]?.jsonPrimitive?.content)
        // Before login there is neither a token nor a user in the headers.
        assertNull(req.getHeader("X-Emby-Token"))
        // Without a session, the authorization header opens with the Client field, names device
        // dev-1 and carries no UserId.
        val auth0 = req.getHeader("X-Emby-Authorization")!!
        assertTrue(auth0.startsWith("Emby Client=\""))
        assertTrue(auth0.contains("DeviceId=\"dev-1\""))
        assertFalse(auth0.contains("UserId="))

        // A 401 with a plain-text body must raise EmbyHttpException with code 401, not a JSON
        // parse error.
        enqueue("Invalid user or password", code = 401)
        expectHttpError(401) { api.authenticateByName("alice", "wrong") }
    }

    @Test
    fun viewsAreListedForTheSignedInUser() = runBlocking {
        enqueue(
            """{"Items":[{"Id":"v1","Name":"电影","CollectionType":"movies","IsFolder":true,
               "ImageTags":{"Primary":"p1"},"Unknown":1}],"TotalRecordCount":1}"""
        )
        // fields goes out as a single Fields parameter, with its comma URL-encoded as %2C.
        val views = api().getViews("u1", fields = "ImageTags,CollectionType")
        val view = views.items.single()
        assertEquals("movies", view.collectionType)
        assertEquals("p1", view.imageTags?.get("Primary"))
        assertEquals(true, view.isFolder)
        assertEquals(1, views.totalRecordCount)

        val req = take()
        assertEquals("/emby/Users/u1/Views?Fields=ImageTags%2CCollectionType", req.path)
        assertEquals("tok", req.getHeader("X-Emby-Token"))
        // Once signed in, the token travels in X-Emby-Token, and the authorization header starts
        // with UserId ahead of its other fields.
        assertTrue(req.getHeader("X-Emby-Authorization")!!.startsWith("Emby UserId=\"u1\", "))
    }

    @Test
    fun itemsQueryCarriesParentTypeSearchSortAndPage() = runBlocking {
        // Ticks are 100-nanosecond units: 36,000,000,000 is one hour and 600,000,000 is one
        // minute.
        enqueue(
            """{"Items":[{"Id":"e1","Name":"第1集","Type":"Episode","SeriesId":"s9","IndexNumber":1,
               "ParentIndexNumber":2,"RunTimeTicks":36000000000,"CommunityRating":8.5,"Genres":["剧情"],
               "UserData":{"PlaybackPositionTicks":600000000,"PlayedPercentage":12.5,"IsFavorite":true}}],
               "TotalRecordCount":40,"StartIndex":20}"""
        )
        // The user id goes into the path. searchTerm keeps its space and Chinese text once
        // decoded. fields is blank and must not appear at all, so a blank optional parameter is
        // left out.
        val page = api().getItems(
            userId = "u1",
            parentId = "p1",
            recursive = false,
            searchTerm = "星际 穿越",
            includeItemTypes = "Movie,Series",
            sortBy = "SortName",
            sortOrder = "Ascending",
            startIndex = 0,
            limit = 20,
            fields = "",
        )
        val url = take().requestUrl!!
        assertEquals("/emby/Users/u1/Items", url.encodedPath)
        // Compares decoded names and values as a map, so the order of parameters does not matter
        // here.
        assertEquals(
            mapOf(
                "ParentId" to "p1", "Recursive" to "false", "SearchTerm" to "星际 穿越",
                "IncludeItemTypes" to "Movie,Series", "SortBy" to "SortName", "SortOrder" to "Ascending",
                "StartIndex" to "0", "Limit" to "20",
            ),
            url.queryParameterNames.associateWith { url.queryParameter(it) },
        )
        val item = page.items.single()
        assertEquals(40, page.totalRecordCount)
        // StartIndex 20 is read back from the reply as sent, even though the request asked for 0.
        assertEquals(20, page.startIndex)
        assertEquals("s9", item.seriesId)
        assertEquals(2, item.parentIndexNumber)
        assertEquals(36_000_000_000L, item.runTimeTicks)
        assertEquals(8.5, item.communityRating!!, 0.0)
        assertEquals(listOf("剧情"), item.genres)
        assertEquals(600_000_000L, item.userData?.playbackPositionTicks)
        assertEquals(12.5, item.userData?.playedPercentage!!, 0.0)
        assertEquals(true, item.userData?.isFavorite)
    }

    @Test
    fun resumeAndNextUp() = runBlocking {
        val api = api()
        enqueue("""{"Items":[{"Id":"m1","Type":"Movie"}],"TotalRecordCount":1}""")
        // An exact path match, so it also fixes the parameter order Limit, MediaTypes,
        // EnableUserData.
        assertEquals("m1", api.getResumeItems("u1", limit = 12, mediaTypes = "Video", enableUserData = true).items.single().id)
        assertEquals("/emby/Users/u1/Items/Resume?Limit=12&MediaTypes=Video&EnableUserData=true", take().path)

        // TotalRecordCount is absent here, and parsing must not require it.
        enqueue("""{"Items":[{"Id":"e2","Type":"Episode"}]}""")
        assertEquals("e2", api.getNextUpEpisodes("u1", seriesId = "s9", limit = 1).items.single().id)
        // EnableImages=false is sent even though the call did not pass it.
        assertEquals("/emby/Shows/NextUp?UserId=u1&SeriesId=s9&Limit=1&EnableImages=false", take().path)
    }

    @Test
    fun similarItemsAlwaysAskForImagesAndUserData() = runBlocking {
        enqueue("""{"Items":[{"Id":"m2"},{"Id":"m3"}]}""")
        // The call passes only the item, user and limit. EnableImages, ImageTypeLimit and
        // EnableUserData come from the API itself.
        val similar = api().getSimilarItems("m1", userId = "u1", limit = 8)
        assertEquals(listOf("m2", "m3"), similar.items.map { it.id })
        assertEquals(
            "/emby/Items/m1/Similar?UserId=u1&Limit=8&EnableImages=true&ImageTypeLimit=1&EnableUserData=true",
            take().path,
        )
    }

    @Test
    fun favouriteOnIsPostAndOffIsDeleteOnTheSamePath() = runBlocking {
        val api = api()
        // Both replies are queued before the calls: the first carries a body and the second is a
        // 204 with none. Neither call returns a value to check.
        web.enqueue(MockResponse().setResponseCode(200).setBody("{\"IsFavorite\":true}"))
        web.enqueue(MockResponse().setResponseCode(204))
        api.favoriteItem("u1", "m1")
        api.unfavoriteItem("u1", "m1")
        val on = take()
        val off = take()
        assertEquals("POST" to "/emby/Users/u1/FavoriteItems/m1", on.method to on.path)
        // Favouriting is a POST with an empty body.
        assertEquals(0L, on.bodySize)
        assertEquals("DELETE" to "/emby/Users/u1/FavoriteItems/m1", off.method to off.path)

        // A 500 from favoriteItem must surface as EmbyHttpException with code 500, even though the
        // call returns nothing on success.
        enqueue("boom", code = 500)
        expectHttpError(500) { api.favoriteItem("u1", "m1") }
    }

    @Test
    fun playbackInfoListsSourcesAndStreams() = runBlocking {
        enqueue(
            """{"MediaSources":[{"Id":"ms1","Container":"mkv","Path":"/m/a.mkv","Size":123456789,
               "Protocol":"File","SupportsDirectPlay":true,"MediaStreams":[
                 {"Type":"Video","Index":0,"Codec":"hevc","Width":3840,"Height":2160,"BitDepth":10,"BitRate":20000000,"VideoRange":"HDR 10"},
                 {"Type":"Audio","Index":1,"Codec":"eac3","Channels":6,"Language":"chi","IsDefault":true},
                 {"Type":"Subtitle","Index":2,"Codec":"ass","IsExternal":true,"DisplayTitle":"中文"}]}],
               "PlaySessionId":"ps1"}"""
        )
        // Here the user id goes in the query, not in the path as in the Users/{id} calls.
        val info = api().getPlaybackInfo(userId = "u1", itemId = "m1")
        assertEquals("/emby/Items/m1/PlaybackInfo?UserId=u1", take().path)
        assertEquals("ps1", info.playSessionId)
        val source = info.mediaSources.single()
        assertEquals("ms1" to 123456789L, source.id to source.size)
        assertEquals(listOf("Video", "Audio", "Subtitle"), source.mediaStreams.map { it.type })
        // Destructuring relies on the streams keeping their reply order of video, audio, subtitle.
        val (video, audio, sub) = source.mediaStreams
        assertEquals(listOf(3840, 2160, 10), listOf(video.width, video.height, video.bitDepth))
        assertEquals(6, audio.channels)
        assertEquals(true, audio.isDefault)
        assertEquals(true to 2, sub.isExternal to sub.index)
    }

    @Test
    fun playbackReportsPostTheirBodies() = runBlocking {
        val api = api()
        // Three 204 replies without bodies, one for each report.
        repeat(3) { web.enqueue(MockResponse().setResponseCode(204)) }
        // Arguments in order: item, source, play session, position ticks, seek and pause flags,
        // play method, audio index and a null subtitle index.
        api.reportPlaybackStart(
            PlaybackStartInfo("m1", "ms1", "ps1", 0L, canSeek = true, isPaused = false, PlayMethod.DirectStream, 1, null)
        )
        api.reportPlaybackProgress(
            PlaybackProgressInfo("m1", "ms1", "ps1", 15_000_000L, true, true, PlayMethod.DirectStream, ProgressEvent.Pause, 1, 2)
        )
        api.reportPlaybackStopped(PlaybackStopInfo("m1", "ms1", "ps1", 20_000_000L, failed = false))

        val start = take()
        assertEquals("POST" to "/emby/Sessions/Playing", start.method to start.path)
        // An exact string match: field names are PascalCase, the play method is written by name,
        // and the null subtitle index leaves no key at all.
        assertEquals(
            """{"ItemId":"m1","MediaSourceId":"ms1","PlaySessionId":"ps1","PositionTicks":0,"CanSeek":true,""" +
                """"IsPaused":false,"PlayMethod":"DirectStream","AudioStreamIndex":1}""",
            start.body.readUtf8(),
        )
        val progress = take()
        assertEquals("/emby/Sessions/Playing/Progress", progress.path)
        val p = progress.body()
        // ProgressEvent.Pause is sent by name under EventName. Numbers and flags are checked
        // through their primitive content, so the order of keys in the body does not matter.
        assertEquals("Pause", p["EventName"]?.jsonPrimitive?.content)
        assertEquals("15000000", p["PositionTicks"]?.jsonPrimitive?.content)
        assertEquals("2", p["SubtitleStreamIndex"]?.jsonPrimitive?.content)
        assertEquals("true", p["IsPaused"]?.jsonPrimitive?.content)
        val stop = take()
        assertEquals("/emby/Sessions/Playing/Stopped", stop.path)
        assertEquals(
            """{"ItemId":"m1","MediaSourceId":"ms1","PlaySessionId":"ps1","PositionTicks":20000000,"Failed":false}""",
            stop.body.readUtf8(),
        )
        // The report calls carry the session token, just as the GET calls do.
        assertEquals("tok", stop.getHeader("X-Emby-Token"))
    }
}
