/*
 * Exercises the library, items and search routes inside a NavHost that reads its settings from
 * stored preferences, using the real container against a MockWebServer. The dispatcher answers by
 * path and ParentId: two libraries, an empty tvshows library, and a home-video library holding a
 * folder with one video. A broken item returns 500. Any other items query returns a page of 150
 * generated films, filtered by SearchTerm, reversed for descending order and sliced by StartIndex
 * and Limit. start stores the settings before any test composes, and every request URL is kept for
 * assertions. The last two tests call the paging and sort helpers directly, without UI.
 */
package com.dorrilin.emby.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LibrarySortPreference
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.ui.screens.ItemsScreen
import com.dorrilin.emby.ui.screens.LibraryItemsPayload
import com.dorrilin.emby.ui.screens.buildLibrarySortPrefKey
import com.dorrilin.emby.ui.screens.fallbackLibraryPageSize
import com.dorrilin.emby.ui.screens.markLibraryLoadMoreFailure
import com.dorrilin.emby.ui.screens.parseSortField
import com.dorrilin.emby.ui.screens.parseSortOrder
import com.dorrilin.emby.ui.screens.shouldAttemptLibraryLoadMore
import com.dorrilin.emby.ui.screens.LibrarySortField
import com.dorrilin.emby.ui.screens.LibrarySortOrder
import com.dorrilin.emby.ui.screens.SortPreferenceUpdate
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.theme.TvxTheme
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Libraries, the items grid and search as the routes show them, with the real TvxApp container
 * against a MockWebServer that pages and sorts a library of 150 films.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class LibraryScreensTest {

    /**
     * A plain compose rule is enough, since no test reads from the activity.
     */
    @get:Rule
    val compose = createComposeRule()

    private val emby = MockWebServer()
    /**
     * Copy-on-write because the dispatcher thread appends while test code iterates.
     */
    private val requests = CopyOnWriteArrayList<HttpUrl>()
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private lateinit var settings: AppSettings
    private lateinit var nav: NavHostController
    /**
     * When set, the headers of the v1 item response are delayed 1.5 s, so the title given to
     * navigation is shown before the library's own arrives.
     */
    @Volatile private var slowParent = false

    /**
     * Names 影片001 to 影片150. The three-digit padding keeps name order equal to number order.
     */
    private val films = (1..150).map { "影片%03d".format(it) }

    @Before
    fun start() {
        // Branch order matters. The ParentId branches for v2, v3 and f1 must precede the generic
        // /Users/u1/Items branch, which pages films for every other parent.
        emby.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                requests.add(url)
                val path = url.encodedPath
                return when {
                    path.endsWith("/Users/u1/Views") -> json(
                        """{"Items":[{"Id":"v1","Name":"电影","Type":"CollectionFolder","CollectionType":"movies","ImageTags":{"Primary":"p1"}},""" +
                            """{"Id":"v2","Name":"剧集","Type":"CollectionFolder","CollectionType":"tvshows"}],"TotalRecordCount":2}"""
                    )
                    // The delay applies only to this fetch of v1 itself, not to its list queries.
                    path.endsWith("/Users/u1/Items/v1") -> json("""{"Id":"v1","Name":"电影","CollectionType":"movies"}""")
                        .apply { if (slowParent) setHeadersDelay(1_500, TimeUnit.MILLISECONDS) }
                    path.endsWith("/Users/u1/Items/v2") -> json("""{"Id":"v2","Name":"剧集","CollectionType":"tvshows"}""")
                    path.endsWith("/Users/u1/Items") && url.queryParameter("ParentId") == "v2" ->
                        json("""{"Items":[],"TotalRecordCount":0,"StartIndex":0}""")
                    path.endsWith("/Users/u1/Items/v3") -> json("""{"Id":"v3","Name":"家庭","CollectionType":"homevideos"}""")
                    path.endsWith("/Users/u1/Items/f1") -> json("""{"Id":"f1","Name":"相册","Type":"Folder","IsFolder":true}""")
                    path.endsWith("/Users/u1/Items") && url.queryParameter("ParentId") == "v3" ->
                        json("""{"Items":[{"Id":"f1","Name":"相册","Type":"Folder","IsFolder":true}],"TotalRecordCount":1,"StartIndex":0}""")
                    path.endsWith("/Users/u1/Items") && url.queryParameter("ParentId") == "f1" ->
                        json("""{"Items":[{"Id":"m1","Name":"生日录像","Type":"Video","MediaType":"Video"}],"TotalRecordCount":1,"StartIndex":0}""")
                    path.endsWith("/Users/u1/Items") -> page(url)
                    // Only the fetch of the item named broken returns 500. A list query with
                    // ParentId=broken is answered by page in the branch above.
                    path.endsWith("/Users/u1/Items/broken") -> MockResponse().setResponseCode(500)
                    // Images are never served. Tests only check that an image was asked for.
                    path.contains("/Images/") -> MockResponse().setResponseCode(404)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        emby.start()
        settings = AppSettings(
            deviceId = "device-1",
            servers = listOf(StoredServer(id = "s1", baseUrl = emby.url("/").toString(), name = "家里")),
            session = StoredSession(serverId = "s1", userId = "u1", accessToken = "t1"),
            sessionsByServer = mapOf("s1" to StoredSession(serverId = "s1", userId = "u1", accessToken = "t1")),
        )
        runBlocking { app.container.prefs.update { settings } }
    }

    @After
    fun stop() {
        emby.shutdown()
    }

    /** Films (or, with SearchTerm, the films whose name holds it) sorted and paged as asked. */
    private fun page(url: HttpUrl): MockResponse {
        // A substring filter. For 影片14 it keeps 影片140 to 影片149, ten films.
        val term = url.queryParameter("SearchTerm")
        var list = if (term != null) films.filter { it.contains(term) } else films
        // Any order other than Descending keeps ascending name order.
        if (url.queryParameter("SortOrder") == "Descending") list = list.reversed()
        // A missing StartIndex starts at 0 and a missing Limit returns the rest. For example,
        // StartIndex=100 and Limit=100 over 150 films gives 影片101 to 影片150.
        val start = url.queryParameter("StartIndex")?.toInt() ?: 0
        val limit = url.queryParameter("Limit")?.toInt() ?: list.size
        val items = list.drop(start).take(limit).joinToString(",") { name ->
            """{"Id":"id-$name","Name":"$name","Type":"Movie","ImageTags":{"Primary":"t"}}"""
        }
        // TotalRecordCount counts the whole filtered list, not just this page.
        return json("""{"Items":[$items],"TotalRecordCount":${list.size},"StartIndex":$start}""")
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Only list queries for the given parent, not fetches of the parent item itself.
     */
    private fun itemsRequests(parentId: String) =
        requests.filter { it.encodedPath.endsWith("/Users/u1/Items") && it.queryParameter("ParentId") == parentId }

    /**
     * Substring match, so text inside a longer label also counts.
     */
    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * On timeout, prints the recorded requests and the unmerged semantics tree to stderr, then
     * rethrows so the test still fails with the original error.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMs, condition)
        } catch (e: Throwable) {
            System.err.println("DIAG requests=" + requests)
            System.err.println("DIAG tree=" + compose.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
    }

    private fun pressOk() {
        // onNode requires exactly one focused node, and the center key is sent to it as the
        // remote's OK.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
    }

    /** The graph's library routes, with settings read from the preferences as AppNav does. */
    private fun showGraph(start: String) {
        // Settings are collected from the preferences flow, starting from the test's settings, so
        // what a route saves (logout, sort) reaches the routes on the next composition.
        compose.setContent {
            TvxTheme {
                val current by app.container.prefs.settingsFlow.collectAsStateWithLifecycle(initialValue = settings)
                val scope = rememberCoroutineScope { Dispatchers.Main }
                val controller = rememberNavController()
                // Assigned during composition. Tests read it inside runOnIdle or after a wait.
                nav = controller
                NavHost(controller, startDestination = start) {
                    composable("servers") { Text("服务器列表") }
                    composable("views") { viewsRoute(app.container, current, controller, scope) }
                    composable("search") { searchRoute(app.container, current, controller) }
                    composable(
                        "items/{parentId}",
                        arguments = listOf(navArgument("parentId") { type = NavType.StringType }),
                    ) { itemsRoute(app.container, current, controller) }
                    composable(
                        "details/{itemId}",
                        arguments = listOf(navArgument("itemId") { type = NavType.StringType }),
                    ) { Text("详情 " + it.arguments?.getString("itemId")) }
                }
            }
        }
    }

    @Test
    fun librariesAreShownAndOneOpensItsItemsWithItsTitle() {
        showGraph("views")
        waitForText("剧集")
        compose.onNodeWithText("电影").assertExists()
        // The first library's card asks for the library's primary image.
        waitFor(5_000) { requests.any { it.encodedPath.endsWith("/Items/v1/Images/Primary") } }

        // The first library holds the focus; OK opens it.
        pressOk()
        // The first page starts at 影片001 because no sort is stored yet, so it opens ascending by
        // name.
        waitForText("影片001")
        compose.runOnIdle { assertEquals("items/{parentId}", nav.currentDestination?.route) }
        // The first list query for the movies library asks recursively for Movie items.
        val first = itemsRequests("v1").first()
        assertEquals("Movie", first.queryParameter("IncludeItemTypes"))
        assertEquals("true", first.queryParameter("Recursive"))

        // A film opens its details; Back returns to the grid.
        waitFor(5_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        pressOk()
        waitForText("详情 id-影片001")
        // Pops on the main thread. The grid entry is still on the back stack, so its first film
        // shows again.
        compose.runOnIdle { nav.popBackStack() }
        waitForText("影片001")
    }

    @Test
    fun aFolderOpensItsOwnItems() {
        showGraph("views")
        waitForText("剧集")
        // Navigates straight to the homevideos library v3 rather than through a card.
        compose.runOnIdle { nav.navigateToItems("v3", "家庭") }
        waitForText("相册")
        waitFor(5_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }

        // OK on the folder lists the folder's children in a new items entry, not its details.
        pressOk()
        waitForText("生日录像")
        compose.runOnIdle {
            assertEquals("items/{parentId}", nav.currentDestination?.route)
            assertEquals("f1", nav.currentBackStackEntry?.arguments?.getString("parentId"))
        }
        // The folder's children came from a list query with ParentId=f1.
        assertTrue(itemsRequests("f1").isNotEmpty())
    }

    @Test
    fun logoutClearsTheSessionAndGoesToTheServers() {
        showGraph("views")
        waitForText("剧集")
        compose.onNodeWithText("退出").performClick()
        waitForText("服务器列表")
        val saved = runBlocking { app.container.prefs.get() }
        assertNull(saved.session)
        assertFalse(saved.sessionsByServer.containsKey("s1"))
        // Logout keeps the stored server and removes only its session.
        assertEquals(1, saved.servers.size)
    }

    @Test
    fun emptyLibraryShowsItsEmptyState() {
        showGraph("views")
        waitForText("剧集")
        // The tvshows card is found by content description. v2's list answer has no items.
        compose.onNodeWithContentDescription("剧集").performClick()
        waitForText("这里还没有内容。")
    }

    @Test
    fun aLibraryThatFailsToLoadShowsTheErrorState() {
        showGraph("views")
        waitForText("剧集")
        compose.runOnIdle { nav.navigateToItems("broken", "坏库") }
        waitForText("列表加载失败")
        // The title passed to navigation stays in the header although the load failed.
        compose.onNodeWithText("坏库").assertExists()
    }

    @Test
    fun itemsArePagedAndTheSortIsSavedAndRestored() {
        showGraph("views")
        waitForText("剧集")
        // The title given to navigateToItems heads the grid until the library itself has loaded.
        slowParent = true
        compose.runOnIdle { nav.navigateToItems("v1", "片库") }
        waitForText("片库")
        waitForText("影片001")
        // Reset, so later fetches of v1 answer at once.
        slowParent = false
        // The page size is read from the first request's Limit. It must be below 150 for a second
        // page to exist.
        val pageSize = itemsRequests("v1").first().queryParameter("Limit")!!.toInt()
        assertTrue(pageSize < films.size)

        // Scrolling to the end of the first page loads the next one from where it stopped.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(pageSize - 1)
        // The follow-up request starts exactly where the first page ended. For example, a Limit of
        // 60 would give StartIndex=60.
        waitFor(10_000) { itemsRequests("v1").any { it.queryParameter("StartIndex") == "$pageSize" } }
        // pageSize + 1, because the names count from 1 while StartIndex counts from 0.
        val next = "影片%03d".format(pageSize + 1)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(pageSize)
        waitForText(next)

        // The header buttons cycle the field and the order; the choice is saved per server,
        // user and library.
        compose.onNodeWithText("排序：名称").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("排序：发行日期")
        compose.onNodeWithText("正序").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("倒序")
        val key = buildLibrarySortPrefKey("s1", "u1", "v1")
        // The save is polled, because it lands in preferences only after the click.
        waitFor(10_000) { runBlocking { app.container.prefs.get() }.librarySortByKey[key]?.order == "Descending" }
        assertEquals(
            LibrarySortPreference(field = "PremiereDate", order = "Descending"),
            runBlocking { app.container.prefs.get() }.librarySortByKey[key],
        )

        // The next visit (a new entry, so nothing of the last one's state) opens on the saved sort.
        compose.runOnIdle { nav.popBackStack() }
        waitForText("剧集")
        // A fresh entry whose own title differs from the stored library name. It must still open
        // on the saved field and order.
        compose.runOnIdle { nav.navigateToItems("v1", "电影") }
        waitForText("排序：发行日期")
        compose.onNodeWithText("倒序").assertExists()
    }

    @Test
    fun searchShowsResultsAndOpensDetails() {
        showGraph("search")
        // Ten films hold 影片14, so the count reads 共 10 条.
        compose.onNode(hasSetTextAction()).performTextInput("影片14")
        waitForText("共 10 条")
        // single throws unless exactly one request carried a SearchTerm.
        val search = requests.single { it.queryParameter("SearchTerm") != null }
        assertEquals("影片14", search.queryParameter("SearchTerm"))
        assertEquals("Movie,Series,Episode", search.queryParameter("IncludeItemTypes"))
        compose.onNodeWithText("影片140").performClick()
        waitForText("详情 id-影片140")
    }

    @Test
    fun anEmptyQuerySendsNothingAndShowsTheEmptyState() {
        showGraph("search")
        waitForText("输入后自动搜索")
        // Whitespace only.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Moves the clock a second, so any delayed search would already have been sent before the
        // request check.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        waitForText("没找到相关内容")
        // Not even one list query went out.
        assertTrue(requests.none { it.encodedPath.endsWith("/Users/u1/Items") })
    }

    @Test
    fun pagingRules() {
        // The retry page is two thirds of the failed one, within the device floor and the request.
        assertEquals(80, fallbackLibraryPageSize(120, constrainedDevice = false))
        // Two thirds of 30 is 20. That is raised to 30 on an ordinary device, never above the 30
        // asked for.
        assertEquals(30, fallbackLibraryPageSize(30, constrainedDevice = false))
        // On a constrained device the same 30 gives 24.
        assertEquals(24, fallbackLibraryPageSize(30, constrainedDevice = true))
        // Zero still yields a page of 1.
        assertEquals(1, fallbackLibraryPageSize(0, constrainedDevice = false))

        val items = (1..100).map { BaseItemDto(id = "i$it") }
        // 100 items loaded out of 300, with more pages available and no load running.
        val payload = LibraryItemsPayload(null, null, items, 300, 100, hasMore = true)
        // With 100 loaded and a threshold of 12, the trigger starts at index 100 - 12 = 88. Index
        // 87 is one short.
        assertFalse(shouldAttemptLibraryLoadMore(payload, lastVisibleIndex = 87, pageLoadThreshold = 12))
        assertTrue(shouldAttemptLibraryLoadMore(payload, lastVisibleIndex = 88, pageLoadThreshold = 12))
        // With no more pages, or with a load already running, nothing is triggered even at the
        // last item.
        assertFalse(shouldAttemptLibraryLoadMore(payload.copy(hasMore = false), 99, 12))
        assertFalse(shouldAttemptLibraryLoadMore(payload.copy(loadingMore = true), 99, 12))
        // A failed page stops the scroll trigger but keeps more pages on offer for a retry.
        val failed = markLibraryLoadMoreFailure(payload.copy(loadingMore = true, hasMore = false), "")
        assertEquals("加载更多失败", failed.loadMoreErrorMessage)
        assertTrue(failed.hasMore)
        assertFalse(failed.loadingMore)
        // After the failure, the scroll trigger stays off even at the last item.
        assertFalse(shouldAttemptLibraryLoadMore(failed, 99, 12))
    }

    @Test
    fun sortRules() {
        // Parsing ignores case. A null or unknown field falls back to NAME, and an unknown order
        // to ASC.
        assertEquals(LibrarySortField.PREMIERE, parseSortField("premieredate"))
        assertEquals(LibrarySortField.NAME, parseSortField(null))
        assertEquals(LibrarySortField.NAME, parseSortField("Random"))
        assertEquals(LibrarySortOrder.DESC, parseSortOrder("DESCENDING"))
        assertEquals(LibrarySortOrder.ASC, parseSortOrder("sideways"))
        // Distinct per server, user and library.
        assertEquals("s1|u1|v1", buildLibrarySortPrefKey("s1", "u1", "v1"))

        // An update is applied as a function from settings to settings.
        val saved = SortPreferenceUpdate("s1|u1|v1", "DateCreated", "Ascending")(settings)
        assertEquals(LibrarySortPreference("DateCreated", "Ascending"), saved.librarySortByKey["s1|u1|v1"])
        // Saving the same preference again keeps the same settings.
        assertSame(saved, SortPreferenceUpdate("s1|u1|v1", "DateCreated", "Ascending")(saved))
        // At most 180 are kept; the oldest key goes first.
        val full = settings.copy(librarySortByKey = (1..180).associate { "k$it" to LibrarySortPreference() })
        // Adding one more key keeps the size at 180. k1, first in the map's insertion order, is
        // the one dropped.
        val over = SortPreferenceUpdate("new", "SortName", "Descending")(full).librarySortByKey
        assertEquals(180, over.size)
        assertFalse(over.containsKey("k1"))
        assertTrue(over.containsKey("new"))
    }
}
