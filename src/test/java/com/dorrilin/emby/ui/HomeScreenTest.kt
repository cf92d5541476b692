/*
 * Drives the home screen and its navigation route through the application's real container,
 * against a MockWebServer, on a landscape TV-sized Robolectric device. setUp installs one
 * dispatcher that does three things. It records every request path. It can hold answers behind a
 * latch or turn them all into 401. It maps the home's queries (views, resume, played filter, one
 * latest query per library) onto fixed item lists, encoded with the container's own JSON. Each
 * test renders either the bare HomeScreen with recording callbacks or a NavHost around homeRoute.
 * It then waits for text, scrolls the column by slot and asserts on requests, focus, pixels, back
 * stack or stored settings.
 */
package com.dorrilin.emby.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.HomeCacheSnapshot
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.UserItemDataDto
import com.dorrilin.emby.ui.screens.HomeScreen
import com.dorrilin.emby.ui.theme.TvxTheme
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.annotation.GraphicsMode

/** HomeScreen and homeRoute through the real TvxApp/AppContainer against a MockWebServer Emby. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class HomeScreenTest {

    /**
     * An activity rule rather than a plain one, because theHeroStepsWithTheRemote calls
     * drawOnEachTraversalAsATv on the activity and reads pixels from what it returns.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use resolves the application of the test that is running instead of
     * holding one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    /**
     * The port is only known after start(), so every URL that depends on it is built in setUp.
     */
    private val web = MockWebServer()
    /**
     * Written from the server's dispatcher thread and read from the test thread, so every access
     * synchronizes on the list itself.
     */
    private val requests = mutableListOf<String>()

    // Answers are held back while this latch is closed.
    @Volatile
    private var gate: CountDownLatch? = null

    /**
     * Volatile because the dispatcher thread reads it. It is checked after the path is recorded
     * and the gate is passed.
     */
    @Volatile
    private var unauthorized = false

    /**
     * The two libraries the views query returns, in this order. The dispatcher serves v1's items
     * for ParentId=v1 and v2's for ParentId=v2.
     */
    private val movies = BaseItemDto(id = "v1", name = "电影", collectionType = "movies", primaryImageTag = "p")
    private val shows = BaseItemDto(id = "v2", name = "剧集", collectionType = "tvshows", primaryImageTag = "p")
    /**
     * The only v1 item with a backdrop, a year and a run time. 60_000_000_000 ticks of 100 ns is
     * 6000 s, the 1h 40m in the hero meta line the hero test waits for.
     */
    private val lantern = BaseItemDto(
        id = "m1", name = "纸灯笼", type = "Movie", mediaType = "Video", productionYear = 2020,
        backdropImageTags = listOf("b1"), runTimeTicks = 60_000_000_000L,
    )
    /**
     * Primary image only, no backdrop. It appears in v1's latest row, and the cache test also
     * stores it as the cached resume item.
     */
    private val harbor = BaseItemDto(id = "m2", name = "港口", type = "Movie", mediaType = "Video", primaryImageTag = "p2")
    /**
     * v2's only item. Its name is the series name the resume episode points to.
     */
    private val series = BaseItemDto(id = "s1", name = "山海", type = "Series", backdropImageTags = listOf("b2"))
    /**
     * The single resume item. Its seriesId and seriesName tie it to series, so the
     * continue-watching row can show the series name.
     */
    private val episode = BaseItemDto(
        id = "e1", name = "启程", type = "Episode", mediaType = "Video", seriesId = "s1", seriesName = "山海",
        parentIndexNumber = 1, indexNumber = 2, runTimeTicks = 12_000L,
        userData = UserItemDataDto(playbackPositionTicks = 3_000L, lastPlayedDate = "2026-12-01T10:00:00Z"),
    )

    /**
     * Assigned in setUp after web.start(), since baseUrl needs the port.
     */
    private lateinit var server: StoredServer
    private lateinit var settings: AppSettings

    @Before
    fun setUp() {
        // One dispatcher serves every test. It decides per request from the URL and the two
        // volatile flags.
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // Recorded before the gate is awaited, so a test can see a request was made while
                // its answer is still held back.
                synchronized(requests) { requests += path }
                // The 20 s timeout bounds how long a dispatcher thread can be held if a test never
                // opens the latch. tearDown also counts it down.
                gate?.await(20, TimeUnit.SECONDS)
                // Checked after the gate, so every path gets 401, including paths that would
                // otherwise be 404.
                if (unauthorized) return MockResponse().setResponseCode(401)
                val url = request.requestUrl!!
                // Order matters. The played filter is matched before ParentId, so a played-items
                // query for v1 gets an empty list rather than v1's films. Any other /Items query
                // is empty, and unknown paths get 404.
                val items = when {
                    url.encodedPath.endsWith("/Views") -> listOf(movies, shows)
                    url.encodedPath.endsWith("/Items/Resume") -> listOf(episode)
                    url.queryParameter("Filters") == "IsPlayed" -> emptyList()
                    url.queryParameter("ParentId") == "v1" -> listOf(lantern, harbor)
                    url.queryParameter("ParentId") == "v2" -> listOf(series)
                    url.encodedPath.endsWith("/Items") -> emptyList()
                    else -> return MockResponse().setResponseCode(404)
                }
                // Encoded with the app's own Json instance, so the fields match what the client
                // decodes. The total is the list size and the start index is 0.
                val body = app.container.json.encodeToString(ItemsResult.serializer(), ItemsResult(items, items.size, 0))
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        web.start()
        // The server root's trailing slash is trimmed from baseUrl.
        server = StoredServer(id = "s1", baseUrl = web.url("/").toString().trimEnd('/'), name = "Home")
        settings = AppSettings(
            deviceId = "device-1",
            servers = listOf(server),
            session = StoredSession(serverId = "s1", userId = "u1", accessToken = "t1"),
        )
        // Mirrors the single session under server id s1. This is the map
        // signingOutClearsTheSessionAndGoesToTheServers expects to be emptied.
        settings = settings.copy(sessionsByServer = mapOf("s1" to settings.session!!))
    }

    @After
    fun tearDown() {
        // Releases any dispatcher thread still waiting on a closed latch before the server shuts
        // down.
        gate?.countDown()
        web.shutdown()
    }

    /**
     * Renders HomeScreen alone. Each navigation callback appends a tagged string, such as
     * "details:id:restore", to opened.
     */
    private fun showHome(
        settings: AppSettings = this.settings,
        opened: MutableList<String> = mutableListOf(),
    ) {
        compose.setContent {
            TvxTheme {
                HomeScreen(
                    container = app.container,
                    settings = settings,
                    restoreFocusTarget = null,
                    onRestoreFocusConsumed = {},
                    onOpenDetails = { id, restore -> opened += "details:$id:$restore" },
                    onOpenBrowse = { id, title, _ -> opened += "browse:$id:$title" },
                    onOpenLibrary = { id, title -> opened += "library:$id:$title" },
                    onOpenSearch = { opened += "search" },
                    onOpenSettings = { opened += "settings" },
                    onSignOut = { opened += "signOut" },
                )
            }
        }
    }

    private fun waitForText(text: String, timeoutMs: Long = 15_000) {
        // waitUntil throws on timeout when no node shows the text. showSlot relies on that by
        // catching it.
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    // Home's column slots: hero 0, resume 1, library covers 2, then one latest row per library.
    // Home first gives focus to the hero (scrolling to the top), so scrolling waits for that.
    private fun scrollHomeTo(slot: Int) {
        // Waits until some node holds focus. Scrolling before the hero takes focus would be undone
        // when focus scrolls the column back to the top.
        compose.waitUntil(15_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // The first node offering scroll-to-index is used as the home column.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(slot)
    }

    // Scrolls again should a late entry focus have taken the column back to the top.
    private fun showSlot(slot: Int, text: String) {
        // Up to three tries of 5 s each, returning as soon as the text appears.
        repeat(3) {
            scrollHomeTo(slot)
            if (runCatching { waitForText(text, 5_000) }.isSuccess) return
        }
        // A final 1 ms check that throws if the text never appeared, so the test fails here with a
        // timeout.
        waitForText(text, 1)
    }

    // Focus first, as the remote does, then OK.
    private fun focusAndClick(matcher: androidx.compose.ui.test.SemanticsMatcher) {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // When several nodes match, the first one is used.
        val node = compose.onAllNodes(matcher)[0]
        // Focus is requested before the click so the click lands on a focused node.
        node.performSemanticsAction(SemanticsActions.RequestFocus)
        node.performClick()
    }

    @Test
    fun homeShowsItsRowsFromTheServer() {
        showHome()

        // Continue watching with the episode's series, the library covers, one latest row per
        // library with its items, and the hero carousel of the libraries' items.
        waitForText("播放")
        waitForText("纸灯笼")
        waitForText("继续观看")
        waitForText("山海")
        // Slot 2 is the library covers. Slots 3 and 4 are the latest rows of v1 and v2, in the
        // order the views query returns them.
        showSlot(2, "媒体库分区")
        showSlot(3, "电影 · 最新入库")
        waitForText("港口")
        showSlot(4, "剧集 · 最新入库")
        // Both the resume query and v2's ParentId query must have gone out.
        synchronized(requests) {
            assertTrue(requests.any { it.contains("/Items/Resume") })
            assertTrue(requests.any { it.contains("ParentId=v2") })
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHeroStepsWithTheRemote() {
        // Runs on the UI thread. The returned screen is read with getPixels below.
        val screen = compose.runOnUiThread { compose.activity.drawOnEachTraversalAsATv() }
        showHome()

        // The first slide is the first library's item with a backdrop: its genre-less meta line.
        waitForText("电影 · 2020 · 1h 40m")
        // Focus goes to the play button first, so the left key is delivered inside the hero.
        val play = compose.onNodeWithText("播放")
        play.performSemanticsAction(SemanticsActions.RequestFocus)
        play.performKeyInput { pressKey(Key.DirectionLeft) }

        // Left from the first slide wraps to the last one.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("电影 · 2020 · 1h 40m").fetchSemanticsNodes().isEmpty() }

        // Right reaches 详情, whose focused label is black: its focused container is light.
        play.performKeyInput { pressKey(Key.DirectionRight) }
        // A lazy reference. fetchSemanticsNode below resolves it after the wait has seen a focused
        // 详情.
        val details = compose.onNode(hasText("详情") and isFocused())
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("详情") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Moves the test clock on one second, so time-driven drawing after the focus change has
        // run before the pixels are read.
        compose.mainClock.advanceTimeBy(1_000)
        // Window bounds are truncated to ints for both the buffer size and the getPixels region.
        val card = details.fetchSemanticsNode().boundsInWindow
        val pixels = IntArray(card.width.toInt() * card.height.toInt())
        screen.getPixels(pixels, 0, card.width.toInt(), card.left.toInt(), card.top.toInt(), card.width.toInt(), card.height.toInt())
        // More than half the pixels must have every channel above 200, that is near-white.
        assertTrue(pixels.count { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200 } > pixels.size / 2)
    }

    @Test
    fun aLibrarySwitchedOffInSettingsGetsNoRow() {
        // Switches off v2 for server s1 only.
        showHome(settings.copy(carouselDisabledViewsByServer = mapOf("s1" to setOf("v2"))))

        waitForText("继续观看")
        showSlot(3, "电影 · 最新入库")
        waitForText("港口")
        // Scrolls to slot 4, where v2's row would be, before checking that its title is absent.
        scrollHomeTo(4)
        assertTrue(compose.onAllNodesWithText("剧集 · 最新入库").fetchSemanticsNodes().isEmpty())
        // No items request was ever sent for the switched-off library.
        synchronized(requests) { assertTrue(requests.none { it.contains("ParentId=v2") }) }
    }

    @Test
    fun aSecondStartShowsTheCachedHomeBeforeTheNetworkAnswers() {
        // v9 exists only in the cache, so a row for it proves the cached home was drawn. The 电影
        // row can only come from the server.
        val cached = HomeCacheSnapshot(
            // Older than the 18-minute freshness window, so the home still asks the server.
            savedAtMs = System.currentTimeMillis() - 60 * 60_000L,
            views = ItemsResult(listOf(BaseItemDto(id = "v9", name = "纪录片", collectionType = "movies"))),
            resume = ItemsResult(listOf(harbor)),
        )
        // Saved under the same server id, user id and base URL as the session in settings.
        runBlocking { app.container.homeCache.save("s1", "u1", server.baseUrl, cached) }
        // Holds every network answer until the test counts the latch down.
        gate = CountDownLatch(1)

        showHome()

        waitForText("继续观看")
        showSlot(3, "纪录片 · 最新入库")
        // The server has been asked and has not answered yet.
        compose.waitUntil(10_000) { synchronized(requests) { requests.isNotEmpty() } }
        // While answers are held, nothing from the server's own views is on screen.
        assertTrue(compose.onAllNodesWithText("电影 · 最新入库").fetchSemanticsNodes().isEmpty())

        // Releasing the gate lets the held answers through. The server's first library then takes
        // slot 3.
        gate!!.countDown()
        showSlot(3, "电影 · 最新入库")
    }

    /**
     * Writes the settings to preferences, then renders homeRoute in a NavHost whose other
     * destinations are plain text stubs. It returns a function because nav is only assigned during
     * composition.
     */
    private fun showHomeRoute(): () -> NavHostController {
        var nav: NavHostController? = null
        // Stored first, so the sign-out test can check what it removes from the stored settings.
        runBlocking { app.container.prefs.update { settings } }
        compose.setContent {
            TvxTheme {
                val controller = rememberNavController().also { nav = it }
                // As AppNav's remote scope: on the main thread, where navigation runs.
                val scope = rememberCoroutineScope { Dispatchers.Main }
                NavHost(controller, startDestination = "home") {
                    composable("home") { homeRoute(app.container, settings, controller, scope) }
                    composable("servers") { Text("servers-list") }
                    composable("items/{parentId}") { Text("items-screen") }
                    composable("details/{itemId}") { Text("details-screen") }
                }
            }
        }
        // Calling the returned function before the first composition would throw.
        return { nav!! }
    }

    @Test
    fun openingAnItemOrALibraryReachesItsRoute() {
        val nav = showHomeRoute()

        waitForText("继续观看")
        // 港口 sits in v1's latest row, slot 3.
        showSlot(3, "港口")
        focusAndClick(hasText("港口") and hasClickAction())
        waitForText("details-screen")
        assertEquals("details/{itemId}", nav().currentDestination?.route)
        assertEquals("m2", nav().currentBackStackEntry?.arguments?.getString("itemId"))
        // The home entry keeps the row to give focus back to on return.
        assertEquals("row:v1", nav().previousBackStackEntry?.savedStateHandle?.get<String>("home_restore_focus"))

        // Pops on the main thread back to the home entry.
        compose.runOnIdle { nav().popBackStack() }
        showSlot(2, "媒体库分区")
        // Library covers are matched by content description, not by visible text.
        focusAndClick(hasContentDescription("剧集") and hasClickAction())
        waitForText("items-screen")
        assertEquals("items/{parentId}", nav().currentDestination?.route)
        assertEquals("v2", nav().currentBackStackEntry?.arguments?.getString("parentId"))
        // The library's title reaches the items route through the home entry's saved state.
        assertEquals("剧集", nav().previousBackStackEntry?.savedStateHandle?.get<String>("items_header_title"))
    }

    @Test
    fun signingOutClearsTheSessionAndGoesToTheServers() {
        // Set before showing, so the home's first requests all fail with 401 and it shows the
        // lost-session message.
        unauthorized = true
        val nav = showHomeRoute()

        waitForText("登录已失效或无权限")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("servers-list")

        assertEquals("servers", nav().currentDestination?.route)
        // Nothing to go back to.
        assertNull(nav().previousBackStackEntry)
        // Both the active session and the per-server map must be gone from storage.
        val stored = runBlocking { app.container.prefs.get() }
        assertNull(stored.session)
        assertTrue(stored.sessionsByServer.isEmpty())
    }
}
