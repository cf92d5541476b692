/*
 * Tests the danmaku repository against a local MockWebServer: episode matching by POST, episode
 * search by GET and comment loading, plus the pure helpers that build match input, search queries
 * and the normalized interface URL. Each test queues canned JSON replies, then checks both the
 * request the repository sent and how the reply was mapped. Memory caching is shown by counting
 * server requests, and disk caching by building a second repository over the same temporary
 * folder. JUnit creates a new instance for each test, so every test gets its own server and
 * folder.
 */
package com.dorrilin.emby.danmaku

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric although no Android class is used: outside its sandbox, a coroutine exception makes
// kotlinx.coroutines load the android.os.Build on the test class path, which then breaks every
// Robolectric test that runs after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DanmakuRepositoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lenient decoding with unknown keys ignored, so canned replies need not match the models
     * field for field.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    /**
     * Port 0 lets the system pick a free port. The server must be started here, before baseUrl
     * below reads server.port.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val okHttp = OkHttpClient()

    // The interface URL as a user types it: no scheme, no /api/v2.
    private val baseUrl: HttpUrl = DanmakuUrlNormalizer.normalize("127.0.0.1:${server.port}")!!

    /**
     * Each call makes a repository with an empty memory cache over the same disk folder, which is
     * how the cache test tells memory hits from disk hits.
     */
    private fun repository() = DanmakuRepository(json, okHttp, tmp.root)

    private fun enqueue(body: String) = server.enqueue(MockResponse().setBody(body))

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun matchSendsFileNameSizeAndDurationAndMapsOneSeveralOrNone() = runBlocking {
        val repo = repository()
        // The file name sent is the last path segment. The expected videoDuration 1440 is
        // 14,400,000,000 ticks divided by 10,000,000.
        val input = buildDanmakuMatchInput(
            filePath = "/media/show/[Sub] Show - 03.mkv",
            fallbackTitle = "Show",
            fileSize = 734_003_200L,
            videoDurationTicks = 14_400_000_000L,
        )!!
        // The padded animeTitle and empty episodeTitle are expected back as the trimmed title and
        // the placeholder episode title, and shift 1.5 becomes shiftMs 1500.
        enqueue("""{"isMatched":true,"matches":[{"episodeId":1001,"animeId":10,"animeTitle":" Show ",
            "episodeTitle":"","type":"tvseries","typeDescription":"TV动画","shift":1.5}]}""")
        val one = repo.matchEpisodes(baseUrl, input)

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/v2/match", request.path)
        assertEquals(
            """{"fileName":"[Sub] Show - 03.mkv","fileSize":734003200,"videoDuration":1440}""",
            request.body.readUtf8(),
        )
        assertEquals(
            listOf(DanmakuEpisodeCandidate(1001, 10, "Show", "未知剧集", "TV动画", shiftMs = 1500)),
            one,
        )
        // The same input is answered from memory.
        assertEquals(one, repo.matchEpisodes(baseUrl, input))
        assertEquals(1, server.requestCount)

        // Episode 1 is listed twice and isMatched is absent. The mapped list still returns
        // candidates and keeps only the first occurrence of each id.
        enqueue("""{"matches":[{"episodeId":1,"episodeTitle":"第1话"},{"episodeId":2},{"episodeId":1}]}""")
        // forceRefresh skips the cached answer, so a request is sent although the input is
        // unchanged.
        assertEquals(listOf(1L, 2L), repo.matchEpisodes(baseUrl, input, forceRefresh = true).map { it.episodeId })
        enqueue("""{"isMatched":false,"matches":[]}""")
        // isMatched false with no matches maps to an empty list, not an error.
        assertEquals(emptyList<DanmakuEpisodeCandidate>(), repo.matchEpisodes(baseUrl, input, forceRefresh = true))
    }

    @Test
    fun matchInputFallsBackToTitleAndDropsUnknownSizeAndDuration() {
        // The path's last segment is blank, so the trimmed fallback title is used. File size 0
        // becomes null. 5,000,000 ticks, half a second, is expected as 1, so the duration is
        // rounded rather than truncated.
        assertEquals(
            DanmakuMatchInput("Movie", null, 1),
            buildDanmakuMatchInput("C:\\films\\ ", " Movie ", 0L, 5_000_000L),
        )
        // No path and a blank title leave nothing to match on, so no input is built.
        assertNull(buildDanmakuMatchInput(null, " ", 10L, 10L))
    }

    @Test
    fun searchSendsTitleAndEpisodeAndFlattensAnimes() = runBlocking {
        val repo = repository()
        // Episode 701 appears under both animes. The expected result keeps it once, with the first
        // anime's data, and gives the second anime's missing titles placeholders.
        enqueue("""{"hasMore":false,"animes":[
            {"animeId":7,"animeTitle":"番剧","type":1,"episodes":[{"episodeId":701,"episodeTitle":"第3话"}]},
            {"animeId":8,"episodes":[{"episodeId":801},{"episodeId":701}]}]}""")
        val query = buildDanmakuSearchQuery(seriesName = " 番剧 ", itemName = "第3话", episodeNumber = 3)!!
        val found = repo.searchEpisodes(baseUrl, query)

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/api/v2/search/episodes", request.requestUrl!!.encodedPath)
        // The series name arrives trimmed.
        assertEquals("番剧", request.requestUrl!!.queryParameter("anime"))
        assertEquals("3", request.requestUrl!!.queryParameter("episode"))
        assertEquals(
            listOf(
                DanmakuEpisodeCandidate(701, 7, "番剧", "第3话"),
                DanmakuEpisodeCandidate(801, 8, "未知番剧", "未知剧集"),
            ),
            found,
        )

        // Without an episode number the parameter is left out; the item name stands in for the series.
        enqueue("""{"animes":[]}""")
        // Episode number 0 counts as absent.
        repo.searchEpisodes(baseUrl, buildDanmakuSearchQuery(null, "Movie", 0)!!)
        val second = server.takeRequest().requestUrl!!
        assertEquals("Movie", second.queryParameter("anime"))
        assertEquals(listOf("anime"), second.queryParameterNames.toList())
        // A blank series name and no item name yield no query.
        assertNull(buildDanmakuSearchQuery(" ", null, 1))
    }

    @Test
    fun commentsAreRequestedWithFlagsAndParsed() = runBlocking {
        // The expected list keeps three of these six. p is split into seconds, mode, colour and an
        // optional user. Mode 7, blank text and an unparsable p are all dropped.
        enqueue("""{"count":6,"comments":[
            {"cid":2,"p":"12.3456,4,16711680,u1","m":"底部"},
            {"cid":1,"p":"1.5,2,abc","m":" 滚动 "},
            {"p":"3,5,65280","m":"顶部"},
            {"cid":4,"p":"4,7,255","m":"高级弹幕"},
            {"cid":5,"p":"5,1,255","m":"  "},
            {"cid":6,"p":"bad","m":"x"}]}""")
        val comments = repository().loadComments(baseUrl, 42L, withRelated = true, chConvert = 1)

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // Both flags travel as query parameters in this order.
        assertEquals("/api/v2/comment/42?withRelated=true&chConvert=1", request.path)
        // The result is sorted by time. 12.3456 s becomes 12346 ms, so times round to the nearest
        // millisecond. The unreadable colour abc falls back to 0xFFFFFF, the text is trimmed, and
        // the comment without cid gets the id timeMs * 31 + text.hashCode().
        assertEquals(
            listOf(
                DanmakuComment(1, 1500, DANMAKU_MODE_SCROLL, 0xFFFFFF, null, "滚动"),
                DanmakuComment(3000L * 31 + "顶部".hashCode(), 3000, DANMAKU_MODE_TOP, 0x00FF00, null, "顶部"),
                DanmakuComment(2, 12346, DANMAKU_MODE_BOTTOM, 0xFF0000, "u1", "底部"),
            ),
            comments,
        )
    }

    @Test
    fun commentsAreCachedInMemoryAndOnDiskUntilTheyExpire() = runBlocking {
        val body = """{"comments":[{"cid":1,"p":"1,1,255","m":"a"}]}"""
        enqueue(body)
        val first = repository()
        // The first load fetches from the server and fills both caches.
        val loaded = first.loadComments(baseUrl, 42L, withRelated = false, chConvert = 0)
        assertEquals(loaded, first.loadComments(baseUrl, 42L, withRelated = false, chConvert = 0))
        // A new repository (nothing in memory) reads the disk entry.
        assertEquals(loaded, repository().loadComments(baseUrl, 42L, withRelated = false, chConvert = 0))
        // Three loads but one request: the memory hit and the disk hit sent nothing.
        assertEquals(1, server.requestCount)

        // Other flags are another entry.
        enqueue(body)
        first.loadComments(baseUrl, 42L, withRelated = true, chConvert = 0)
        assertEquals(2, server.requestCount)

        // An entry older than six hours is dropped and fetched again.
        val sevenHoursAgo = System.currentTimeMillis() - 7 * 60 * 60 * 1000L
        // Every cache file, the withRelated entry included, gets an old cachedAtEpochMs. Rewriting
        // the file also refreshes its modification time, so the expiry seen below must come from
        // the stored timestamp.
        tmp.root.listFiles()!!.forEach { file ->
            file.writeText(file.readText().replace(Regex("\"cachedAtEpochMs\":\\d+"), "\"cachedAtEpochMs\":$sevenHoursAgo"))
        }
        enqueue("""{"comments":[{"cid":9,"p":"2,1,255","m":"b"}]}""")
        // A fresh repository has nothing in memory, so only the rewritten disk entry could answer,
        // and it is too old.
        val refetched = repository().loadComments(baseUrl, 42L, withRelated = false, chConvert = 0)
        assertEquals(listOf(9L), refetched.map { it.id })
        assertEquals(3, server.requestCount)
    }

    @Test
    fun serverErrorThrowsWithStatusAndIsNotCached() = runBlocking {
        // The thrown exception carries the status code, and its message ends with the response
        // body.
        server.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        val repo = repository()
        try {
            repo.loadComments(baseUrl, 42L, withRelated = false, chConvert = 0)
            fail("expected DanmakuHttpException")
        } catch (e: DanmakuHttpException) {
            assertEquals(503, e.code)
            assertTrue(e.message!!.endsWith("down"))
        }
        // The failure left no cache entry, so the same key goes back to the server.
        enqueue("""{"comments":[]}""")
        assertEquals(emptyList<DanmakuComment>(), repo.loadComments(baseUrl, 42L, withRelated = false, chConvert = 0))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun interfaceUrlIsNormalized() {
        // A bare host:port gets the http scheme and the /api/v2 suffix. A trailing slash is
        // dropped before the suffix is added. An existing /api/v2 is recognized in any case and
        // not doubled, and the scheme comes back lowercased.
        assertEquals("http://127.0.0.1:8080/api/v2", DanmakuUrlNormalizer.normalize(" 127.0.0.1:8080 ").toString())
        assertEquals("https://localhost/dm/api/v2", DanmakuUrlNormalizer.normalize("https://localhost/dm/").toString())
        assertEquals("http://localhost/API/v2", DanmakuUrlNormalizer.normalize("HTTP://localhost/API/v2/").toString())
        // A scheme with no host cannot be normalized.
        assertNull(DanmakuUrlNormalizer.normalize("http://"))
        // trimAndValidate returns empty for blank input, null for an unparsable address, and the
        // trimmed text otherwise.
        assertEquals("", DanmakuUrlNormalizer.trimAndValidate("   "))
        assertNull(DanmakuUrlNormalizer.trimAndValidate("http://"))
        assertEquals("localhost:9", DanmakuUrlNormalizer.trimAndValidate(" localhost:9 "))
    }
}
