/*
 * Composes DetailsScreen with the real TvxApp container on a TV-sized landscape configuration and
 * drives it through its text labels. A MockWebServer dispatcher answers library calls by path and
 * query from a map of JSON items, and it serves playback sources, favourites, next-up, person
 * works and similar items. The screen's callbacks append to thread-safe lists (plays, opened), and
 * the tests wait on those lists or on node text, because loading is asynchronous. showDetails
 * composes once and returns a setter, so one test can move the same screen to another item. The
 * last test calls the screen's pure helpers directly against the same server.
 */
package com.dorrilin.emby.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.emby.UserItemDataDto
import com.dorrilin.emby.ui.screens.DetailsScreen
import com.dorrilin.emby.ui.screens.buildDetailsPlaybackProgressFraction
import com.dorrilin.emby.ui.screens.buildMediaSourceUiModel
import com.dorrilin.emby.ui.screens.buildSeriesPrimaryActionLabel
import com.dorrilin.emby.ui.screens.fetchEpisodeSiblings
import com.dorrilin.emby.ui.screens.formatRuntime
import com.dorrilin.emby.ui.theme.TvxTheme
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The details screen composed with the real TvxApp container against a MockWebServer library: a
 * movie with one version, a movie with two versions and a saved position, a series with two
 * seasons, an episode, a person.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailsScreenTest {

    /**
     * The compose rule allows a single setContent per test, which is why showDetails returns a
     * setter instead of composing again.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * The server is started in setUp only after its dispatcher is set, so the first request
     * already sees the routes.
     */
    private val web = MockWebServer()
    /**
     * Entries are in the form "METHOD path", with the /emby/ prefix removed, as the favourite test
     * looks them up.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Each entry holds the item id, the media source id and the start ticks. An empty source id
     * means the play did not pick a version.
     */
    private val plays = CopyOnWriteArrayList<Triple<String, String, Long>>()
    /**
     * Item ids passed to onOpenDetails, in click order.
     */
    private val opened = CopyOnWriteArrayList<String>()
    /**
     * This is set in setUp because the server's URL is known only after it starts.
     */
    private lateinit var settings: AppSettings
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp

    /**
     * Runtimes are in 100 ns ticks. For m1, 54,000,000,000 ticks is 5,400 s, which is 1h 30m; m2
     * has a saved position of 18,000,000,000 of its 36,000,000,000 ticks, which is half.
     */
    private val items = mapOf(
        "m1" to """{"Id":"m1","Name":"港湾灯火","Type":"Movie","MediaType":"Video","IsFolder":false,"ProductionYear":2019,
            "CommunityRating":7.4,"OfficialRating":"PG","RunTimeTicks":54000000000,"Overview":"守灯人与远行者的故事。",
            "People":[{"Id":"p1","Name":"林晓","Role":"守灯人","Type":"Actor"}],"UserData":{"IsFavorite":false}}""",
        "m2" to """{"Id":"m2","Name":"纸灯笼","Type":"Movie","MediaType":"Video","IsFolder":false,"ProductionYear":2021,
            "RunTimeTicks":36000000000,"UserData":{"PlaybackPositionTicks":18000000000}}""",
        "m3" to """{"Id":"m3","Name":"安静的轨道","Type":"Movie","MediaType":"Video","IsFolder":false,"ProductionYear":2023}""",
        "s1" to """{"Id":"s1","Name":"枫树街","Type":"Series","IsFolder":true}""",
        "sea1" to """{"Id":"sea1","Name":"第 1 季","Type":"Season","IsFolder":true,"IndexNumber":1,"ParentId":"s1","SeriesName":"枫树街"}""",
        "sea2" to """{"Id":"sea2","Name":"第 2 季","Type":"Season","IsFolder":true,"IndexNumber":2,"ParentId":"s1","SeriesName":"枫树街"}""",
        "e1" to episode("e1", 1, 1, "sea1", "启程"),
        "e2" to episode("e2", 1, 2, "sea1", "灯塔", position = 6000000000),
        "e3" to episode("e3", 1, 3, "sea1", "归航"),
        "e4" to episode("e4", 2, 1, "sea2", "新邻居"),
        "p1" to """{"Id":"p1","Name":"林晓","Type":"Person","IsFolder":false}""",
    )

    /**
     * Every episode runs 12,000,000,000 ticks (20 minutes), and its saved position defaults to 0,
     * which gives a plain play rather than a resume.
     */
    private fun episode(id: String, season: Int, index: Int, parent: String, name: String, position: Long = 0) =
        """{"Id":"$id","Name":"$name","Type":"Episode","MediaType":"Video","IsFolder":false,"ParentIndexNumber":$season,
            "IndexNumber":$index,"ParentId":"$parent","SeriesName":"枫树街","RunTimeTicks":12000000000,
            "UserData":{"PlaybackPositionTicks":$position}}"""

    /**
     * The result lists the items in the order given, with TotalRecordCount set to their number.
     * getValue throws on an id missing from items.
     */
    private fun list(vararg ids: String) = """{"Items":[${ids.joinToString(",") { items.getValue(it) }}],"TotalRecordCount":${ids.size}}"""

    /**
     * Height is derived as width × 9 / 16, so 1920 gives 1080 and 3840 gives 2160. Size
     * 1,610,612,736 bytes is 1.5 × 2³⁰.
     */
    private fun source(id: String, name: String, codec: String, width: Int) =
        """{"Id":"$id","Name":"$name","Container":"mkv","Size":1610612736,
            "MediaStreams":[{"Type":"Video","Codec":"$codec","Width":$width,"Height":${width * 9 / 16},"BitRate":8500000}]}"""

    @Before
    fun setUp() {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The app's requests arrive under /emby/. Any other path keeps its leading slash
                // here, so no case matches it and it gets a 404.
                val path = url.encodedPath.removePrefix("/emby/")
                requests += "${request.method} $path"
                val parent = url.queryParameter("ParentId")
                val body = when {
                    // Both adding (POST) and removing (DELETE) a favourite get an empty 204.
                    path.startsWith("Users/u1/FavoriteItems/") -> return MockResponse().setResponseCode(204)
                    // This matches only a single id segment; an id missing from items gives null
                    // and then a 404.
                    path.matches(Regex("Users/u1/Items/[^/]+")) -> items[path.substringAfterLast('/')]
                    // This serves the works of person p1, which the person details screen lists.
                    path == "Users/u1/Items" && url.queryParameter("PersonIds") == "p1" -> list("m1", "m2")
                    // Seasons and episodes come back out of order: the screen orders them.
                    path == "Users/u1/Items" && parent == "s1" -> list("sea2", "sea1")
                    path == "Users/u1/Items" && parent == "sea1" -> list("e3", "e1", "e2")
                    path == "Users/u1/Items" && parent == "sea2" -> list("e4")
                    // Next-up is e2, the episode with a saved position, so the series shows a
                    // resume action for it.
                    path == "Shows/NextUp" -> list("e2")
                    path == "Items/m1/PlaybackInfo" -> """{"MediaSources":[${source("src-1", "1080p", "h264", 1920)}]}"""
                    path == "Items/m2/PlaybackInfo" ->
                        """{"MediaSources":[${source("src-a", "MP4 90p", "h264", 1280)},${source("src-b", "MKV 180p", "hevc", 3840)}]}"""
                    path == "Items/e1/PlaybackInfo" -> """{"MediaSources":[${source("src-e1", "1080p", "h264", 1920)}]}"""
                    // Any other item has no media sources, so no version list is shown for it.
                    path.endsWith("/PlaybackInfo") -> """{"MediaSources":[]}"""
                    path == "Items/m1/Similar" || path == "Items/m2/Similar" -> list("m3")
                    // Items other than m1 and m2 have no similar items.
                    path.endsWith("/Similar") -> list()
                    else -> null
                } ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        web.start()
        val server = StoredServer(id = "s", baseUrl = web.url("/").toString(), name = "Test")
        settings = AppSettings(
            deviceId = "device-1",
            servers = listOf(server),
            session = StoredSession(serverId = "s", userId = "u1", accessToken = "t1"),
        )
    }

    @After
    fun tearDown() {
        web.shutdown()
    }

    /**
     * The item id lives in Compose state, so calling the returned setter recomposes the same
     * DetailsScreen with another item.
     */
    private fun showDetails(itemId: String): (String) -> Unit {
        var current by mutableStateOf(itemId)
        compose.setContent {
            TvxTheme {
                DetailsScreen(
                    container = app.container,
                    settings = settings,
                    itemId = current,
                    onPlay = { id, msid, ticks -> plays += Triple(id, msid, ticks) },
                    onOpenDetails = { opened += it },
                    onBack = {},
                )
            }
        }
        return { current = it }
    }

    private fun waitForText(text: String) {
        // This waits for any node carrying the exact text, whether or not it is clickable.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun clickable(text: String): SemanticsNodeInteraction {
        waitForText(text)
        // The lookup uses the merged tree, so the text must sit on or under the clickable node. It
        // fails if several nodes carry that text and a click action.
        return compose.onNode(hasText(text) and hasClickAction(), useUnmergedTree = false)
    }

    private fun waitForPlays(count: Int) {
        // A count is awaited rather than checked at once, because onPlay fires only after the
        // screen has loaded what the action needs.
        compose.waitUntil(5_000) { plays.size >= count }
    }

    @Test
    fun movieShowsItsHeroAndPlaysFromTheStartResumesRestartsAndPlaysTheChosenVersion() {
        val open = showDetails("m1")
        waitForText("港湾灯火")
        // The line joins year, rating, parental rating and the runtime of 54,000,000,000 ticks,
        // which formats as 1h 30m.
        compose.onNodeWithText("2019 · 7.4 · PG · 1h 30m").assertExists()
        compose.onNodeWithText("守灯人与远行者的故事。").assertExists()
        clickable("播放").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(1)
        // The plain play button sends no source id and starts at 0.
        assertEquals(Triple("m1", "", 0L), plays[0])

        open("m2")
        // m2 has a saved position, so its primary action is the resume label and it plays from
        // 18,000,000,000 ticks.
        clickable("继续播放").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(2)
        assertEquals(Triple("m2", "", 18_000_000_000L), plays[1])
        // Restart plays the selected (first) version from 0.
        clickable("从头播放").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(3)
        assertEquals(Triple("m2", "src-a", 0L), plays[2])
        // Both versions are listed; the chosen one plays from the saved position.
        clickable("MP4 90p").assertExists()
        clickable("MKV 180p").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(4)
        assertEquals(Triple("m2", "src-b", 18_000_000_000L), plays[3])
    }

    @Test
    fun favouriteIsSwitchedOnAndOffOnTheServer() {
        // m1's UserData has IsFavorite false, so the screen starts on the unfavourited label.
        showDetails("m1")
        clickable("收藏").performSemanticsAction(SemanticsActions.OnClick)
        // The label switches only after the POST, so the request is checked right after it
        // appears.
        clickable("已收藏")
        assertTrue(requests.contains("POST Users/u1/FavoriteItems/m1"))
        clickable("已收藏").performSemanticsAction(SemanticsActions.OnClick)
        // The DELETE may land after the click returns, so the test waits for it.
        compose.waitUntil(5_000) { requests.contains("DELETE Users/u1/FavoriteItems/m1") }
        clickable("收藏")
    }

    @Test
    fun seriesListsSeasonsAndEpisodesInOrderPlaysNextUpAndOpensAnEpisode() {
        // The server lists sea2 before sea1 and e3, e1, e2 within sea1, so any correct order here
        // comes from the screen.
        showDetails("s1")
        waitForText("S1E3 · 归航")
        // Vertical positions in ascending order mean the episodes are laid out E1, E2, E3 from top
        // to bottom.
        val tops = listOf("S1E1 · 启程", "S1E2 · 灯塔", "S1E3 · 归航").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)
        // Next up resumes its episode at the saved position.
        clickable("继续 S1E2").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(1)
        assertEquals(Triple("e2", "", 6_000_000_000L), plays[0])
        // Another season lists its own episodes; an episode opens its details.
        clickable("第 2 季").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("S2E1 · 新邻居")
        clickable("S2E1 · 新邻居").performSemanticsAction(SemanticsActions.OnClick)
        // opened holds only e4 because the next-up play above went to onPlay, not onOpenDetails.
        assertEquals(listOf("e4"), opened)
    }

    @Test
    fun episodeShowsItsSeasonInTheRailAndPlays() {
        showDetails("e1")
        // A substring match is used because the rail's labels carry more than the episode name.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("归航", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("灯塔", substring = true).fetchSemanticsNodes().isNotEmpty())
        clickable("播放").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(1)
        assertEquals(Triple("e1", "", 0L), plays[0])
        // Its media sources are listed under their header, and a source plays with its id.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("1080p"))
        compose.onNodeWithText("媒体版本").assertExists()
        clickable("1080p").performSemanticsAction(SemanticsActions.OnClick)
        waitForPlays(2)
        // Choosing a source sends its id, and e1's saved position of 0 is the start.
        assertEquals(Triple("e1", "src-e1", 0L), plays[1])
    }

    @Test
    fun peopleAndSimilarItemsOpenTheirDetailsAndAPersonShowsItsWorks() {
        val open = showDetails("m1")
        // The cast and similar tabs each reveal their own row. A person or a similar item opens
        // details rather than playing.
        clickable("演职人员").performSemanticsAction(SemanticsActions.OnClick)
        clickable("林晓").performSemanticsAction(SemanticsActions.OnClick)
        clickable("相关推荐").performSemanticsAction(SemanticsActions.OnClick)
        clickable("安静的轨道").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("p1", "m3"), opened)

        // A person's details list the works served for PersonIds=p1.
        open("p1")
        waitForText("纸灯笼")
        clickable("纸灯笼").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("m2", opened.last())
    }

    @Test
    fun detailsRouteOpensThePlayerAndOtherDetailsAndPopsOnBack() {
        // The player route's pattern must match what detailsRoute builds, or the navigate call in
        // the screen would fail.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            TvxTheme {
                NavHost(nav, startDestination = "start") {
                    composable("start") {}
                    composable("details/{itemId}") { detailsRoute(app.container, settings, nav) }
                    composable("player/{itemId}?msid={msid}&startTicks={startTicks}") {}
                }
            }
        }
        // Navigating inside runOnIdle makes sure the NavHost has been composed and nav is set.
        compose.runOnIdle { nav.navigate("details/m2") }
        clickable("继续播放").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { nav.currentBackStackEntry?.destination?.route?.startsWith("player/") == true }
        val args = nav.currentBackStackEntry!!.arguments!!
        // Route arguments arrive as strings, so the saved position is compared as "18000000000"
        // and an absent version as "".
        assertEquals(listOf("m2", "", "18000000000"), listOf(args.getString("itemId"), args.getString("msid"), args.getString("startTicks")))
        compose.runOnIdle { nav.popBackStack() }
        clickable("相关推荐").performSemanticsAction(SemanticsActions.OnClick)
        clickable("安静的轨道").performSemanticsAction(SemanticsActions.OnClick)
        // A similar item opens a new details entry on top of m2 instead of replacing it.
        compose.waitUntil(5_000) { nav.currentBackStackEntry?.arguments?.getString("itemId") == "m3" }
        assertEquals("details/{itemId}", nav.currentBackStackEntry?.destination?.route)
        compose.runOnIdle { nav.popBackStack() }
        // Popping the m3 entry brings back m2's details, which shows that the stack kept both.
        compose.runOnIdle { assertEquals("m2", nav.currentBackStackEntry?.arguments?.getString("itemId")) }
    }

    @Test
    fun resumePositionEpisodeOrderAndVersionLabelsFollowTheirRules() = runBlocking {
        // Resume position: a fraction of the runtime, clamped, none without both values.
        val movie = BaseItemDto(id = "x", type = "Movie", runTimeTicks = 36_000_000_000, userData = UserItemDataDto(playbackPositionTicks = 18_000_000_000))
        // 18,000,000,000 of 36,000,000,000 ticks gives 0.5.
        assertEquals(0.5f, buildDetailsPlaybackProgressFraction(movie))
        // A position past a runtime of 1,000 ticks clamps to 1.
        assertEquals(1f, buildDetailsPlaybackProgressFraction(movie.copy(runTimeTicks = 1_000)))
        assertNull(buildDetailsPlaybackProgressFraction(movie.copy(userData = null)))
        // Any nonzero position picks the resume label; 0 picks plain play.
        assertEquals("继续播放", buildSeriesPrimaryActionLabel(movie, movie, 18_000_000_000))
        assertEquals("播放", buildSeriesPrimaryActionLabel(movie, movie, 0))
        assertEquals("1h 30m", formatRuntime(54_000_000_000))
        // A zero runtime formats to null rather than "0m".
        assertNull(formatRuntime(0))

        // Episode order: the server's order is replaced by season, then episode number.
        val api = EmbyApi.create(app.container.json, settings.servers[0], okhttp3.OkHttpClient())
        val siblings = fetchEpisodeSiblings(BaseItemDto(id = "e1", type = "Episode", parentId = "sea1"), api, "u1")
        // The server returns e3, e1, e2, which are re-sorted by season and then episode number.
        assertEquals(listOf("e1", "e2", "e3"), siblings!!.items.map { it.id })
        // A non-episode gets null rather than the contents of its parent.
        assertNull(fetchEpisodeSiblings(BaseItemDto(id = "m1", type = "Movie", parentId = "v"), api, "u1"))

        // Version labels: numbered when there are several, codec and HDR from the video stream.
        val hdr = MediaSourceInfo(id = "a", container = "mkv", size = 1_610_612_736, mediaStreams = listOf(
            MediaStream(type = "Video", codec = "hevc", width = 3840, height = 2160, bitRate = 8_500_000, videoRange = "HDR10"),
        ))
        // Index 1 of 2 is shown one-based. 1,610,612,736 bytes ÷ 2³⁰ gives 1.50 GB, and 8,500,000
        // bits per second gives 8.5 Mbps.
        val ui = buildMediaSourceUiModel(hdr, 1, 2)
        assertEquals("版本 2 / 2", ui.sourceLabel)
        assertEquals("HEVC · HDR10", ui.formatLabel)
        assertEquals("3840x2160", ui.resolutionLabel)
        assertEquals("1.50 GB", ui.fileSizeLabel)
        assertEquals("8.5 Mbps", ui.bitrateLabel)
        // Without streams, size or bitrate, each label falls back to its fixed text, and the
        // format comes from the upper-cased container.
        val plain = buildMediaSourceUiModel(MediaSourceInfo(id = "b", container = "mp4"), 0, 1)
        assertEquals(listOf("单版本", "MP4", "未知分辨率", "未知大小", "未知码率"),
            listOf(plain.sourceLabel, plain.formatLabel, plain.resolutionLabel, plain.fileSizeLabel, plain.bitrateLabel))
    }
}
