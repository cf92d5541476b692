/*
 * Exercises SettingsScreen on the real app container. Each test shows the screen over the stored
 * settings, acts through clicks, key presses or dialog actions, and then checks what reached
 * container.prefs, the remote portal, the image cache, the playback hub or a started intent.
 * @Before starts a MockWebServer that answers only user u1's library views, waits for the
 * container's settings collector, and then writes one server and session pointing at the mock.
 * @After switches the phone remote off and waits for the portal to stop before shutting the mock
 * down. Every wait polls for at most 15 seconds while the main looper runs.
 */
package com.dorrilin.emby.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import coil.memory.MemoryCache
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppPreferences
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DanmakuDisplaySettings
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.data.RemotePortalState
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.ui.screens.SettingsScreen
import com.dorrilin.emby.ui.theme.TvxTheme
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The settings screen on the real TvxApp's container, its server's views from MockWebServer; each
 * change is made with a click on the screen and read back from the settings store.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /**
     * Each test hosts its content in this rule's ComponentActivity; the rule's waits drive the
     * main looper that the screen's saves run on.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Started and stopped for each test; the stored server's base URL is the mock's root.
     */
    private val emby = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private val container: AppContainer get() = app.container
    private lateinit var server: StoredServer
    /**
     * Shared by the stored settings and the clients built in the proxy test; its user id u1 is the
     * one in the only path the mock answers.
     */
    private val session = StoredSession(serverId = "s1", userId = "u1", accessToken = "tok")

    @Before
    fun start() = runBlocking {
        // Only the exact encoded path of user u1's views gets an answer, two libraries as JSON;
        // everything else is 404.
        emby.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl!!.encodedPath == "/emby/Users/u1/Views") {
                    MockResponse().setHeader("Content-Type", "application/json")
                        .setBody("""{"Items":[{"Id":"v1","Name":"电影"},{"Id":"v2","Name":"剧集"}]}""")
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        emby.start()
        // The id s1 matches the session's serverId.
        server = StoredServer(id = "s1", baseUrl = emby.url("/").toString(), name = "家里")
        // The container's settings collector has started once its first sync changed the portal
        // state; writes made from then on reach it.
        waitFor { container.remotePortalState.value != RemotePortalState() }
        // Replaces the whole settings object and keeps only deviceId, so anything an earlier test
        // wrote is reset and the remote starts off.
        container.prefs.update {
            AppSettings(
                deviceId = it.deviceId,
                servers = listOf(server),
                session = session,
                remoteControlEnabled = false,
                remoteControlPort = 0,
            )
        }
    }

    @After
    fun stop() = runBlocking {
        // Switches the remote off in case a test enabled it, then waits for the portal to stop so
        // the next test starts without one.
        container.prefs.update { it.copy(remoteControlEnabled = false) }
        waitFor { !container.remotePortalState.value.running }
        emby.shutdown()
    }

    // The screen saves from its main-thread scope, so waiting lets the main looper run.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { condition() }

    /**
     * runBlocking makes the store read synchronous, for use in assertions and polling.
     */
    private fun stored(): AppSettings = runBlocking { container.prefs.get() }

    private fun waitForStored(condition: (AppSettings) -> Boolean) = waitFor { condition(stored()) }

    /** The screen as the route shows it: the stored settings, recomposed on every change. */
    private fun showScreen(context: ((Context) -> Context)? = null) {
        compose.setContent {
            // Null until the flow's first value arrives, so the screen is composed only once
            // settings exist.
            val settings by container.prefs.settingsFlow.collectAsState(initial = null)
            val base = LocalContext.current
            CompositionLocalProvider(LocalContext provides (context?.invoke(base) ?: base)) {
                TvxTheme { settings?.let { SettingsScreen(container, it, onBack = {}) } }
            }
        }
        // Waits for a library name served by the mock, which shows the screen has loaded the
        // server's views.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("电影")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        // Scrolls first, because rows further down the page are not on screen until then.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    // Buttons in a dialog window are pressed through their click action.
    private fun press(text: String) {
        // Invokes the click action directly, with no scroll or touch gesture.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun changesAreSavedAndReadBackAfterARestartAndTheProxyReachesTheClients() {
        showScreen()
        // These four clicks are checked below as opacity 1.0, diagnostic logging on, zh-Hans
        // subtitles and library v1 left out of server s1's carousel.
        click("透明度")
        click("详细诊断日志")
        click("默认字幕语言")
        click("电影")
        // The proxy is not configured yet, so the toggle opens its dialog first.
        click("SOCKS5 全局代理")
        // Each field is picked out by its label together with a set-text action, which excludes
        // the label's own text node.
        compose.onNode(hasText("Host") and hasSetTextAction()).performTextReplacement("127.0.0.1")
        compose.onNode(hasText("Port") and hasSetTextAction()).performTextReplacement("18159")
        press("应用")
        compose.waitForIdle()
        // Applying saves the host first; the second click on the toggle below then turns the proxy
        // on.
        waitForStored { it.socks5Host == "127.0.0.1" }
        click("SOCKS5 全局代理")
        // Waits on both the proxy flag and the carousel change, so every earlier click has reached
        // the store.
        waitForStored { it.socks5Enabled && it.carouselDisabledViewsByServer.isNotEmpty() }

        // A fresh AppPreferences over the same app and json reads the file back, as after a
        // restart, without going through the container's instance.
        val restarted = runBlocking { AppPreferences(app, container.json).get() }
        assertEquals(1.0f, restarted.danmakuDisplay.opacity)
        // Comparing with the defaults shows that no other display setting changed.
        assertEquals(DanmakuDisplaySettings().copy(opacity = 1.0f), restarted.danmakuDisplay)
        assertTrue(restarted.diagnosticLoggingEnabled)
        assertEquals("zh-Hans", restarted.preferredSubtitleLanguage)
        assertEquals(mapOf("s1" to setOf("v1")), restarted.carouselDisabledViewsByServer)
        assertEquals(18159, restarted.socks5Port)

        // The clients the container builds now go through the proxy; without it, directly.
        val proxied = container.getEmbyOkHttp(restarted, server, session, restarted.maxCacheMb)
        // With the proxy on, the Emby client's proxy is a SOCKS proxy at the stored host and port.
        assertEquals(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 18159)), proxied.proxy)
        val direct = restarted.copy(socks5Enabled = false)
        // A copy with the flag off gives no proxy, even though host and port are still set.
        assertEquals(null, container.getEmbyOkHttp(direct, server, session, direct.maxCacheMb).proxy)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun phoneConsoleSwitchedOnStartsThePortalThatAnswersWithItsToken() {
        // Run on the UI thread, which drawOnEachTraversalAsATv requires, before the screen is
        // shown.
        compose.runOnUiThread { compose.activity.drawOnEachTraversalAsATv() }
        showScreen()
        // Switching the remote on makes the container start the portal and store a token.
        click("开启常驻")
        waitFor { container.remotePortalState.value.running }
        val token = stored().remoteControlToken
        // The stored token is the one the portal checks; it is 32 characters long.
        assertEquals(32, token.length)
        // The port is read from the landing URL the portal reports, not from the stored settings.
        val port = container.remotePortalState.value.landingUrl!!.toHttpUrl().port

        val http = OkHttpClient()
        // Returns only the HTTP status code; use closes the response.
        fun get(t: String) = http.newCall(Request.Builder().url("http://127.0.0.1:$port/api/state?token=$t").build()).execute().use { it.code }
        assertEquals(200, get(token))
        // A different token gets a status other than 200.
        assertNotEquals(200, get("wrong"))

        // The QR dialog shows the landing address, and disabling there stops the portal.
        click("打开遥控")
        compose.onNodeWithContentDescription("服务器地址二维码").assertExists()
        // On a TV screen the dialog is taller than the window; a focused button's label shows whole.
        compose.onNodeWithText("刷新密钥").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.waitForIdle()
        val label = compose.onNodeWithText("刷新密钥", useUnmergedTree = true).assertIsDisplayed().fetchSemanticsNode()
        // GetTextLayoutResult fills the list with the label's layout; the label shows whole when
        // its bounds are at least as tall as all of its text.
        val text = mutableListOf<TextLayoutResult>().also { label.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
        assertTrue(label.boundsInWindow.height >= text.multiParagraph.height)
        // Disabling from the dialog stops the portal and clears the stored flag.
        press("禁用远控")
        waitFor { !container.remotePortalState.value.running }
        assertFalse(stored().remoteControlEnabled)
    }

    @Test
    fun badDanmakuUrlIsRefusedAndAGoodOneIsSaved() {
        showScreen()
        click("自定义接口地址")
        // The URL field, matched by its label and set-text action; the same matcher is reused for
        // each attempt.
        val url = compose.onNode(hasText("接口根地址") and hasSetTextAction())

        // A host containing a space is refused on save; the error is matched by substring.
        url.performTextReplacement("http://bad host")
        press("保存")
        compose.onNodeWithText("地址无效", substring = true).assertExists()

        url.performTextReplacement("")
        // Enabling the source with an empty URL is refused with its own message, and the stored
        // danmaku source stays at its defaults.
        press("启用弹幕源")
        press("保存")
        compose.onNodeWithText("启用前请先填写接口地址").assertExists()
        assertEquals(DanmakuSourceSettings(), stored().danmakuSource)

        // Surrounding spaces are trimmed before the URL is checked and stored.
        url.performTextReplacement(" http://127.0.0.1:18158 ")
        press("保存")
        waitForStored { it.danmakuSource.enabled }
        assertEquals(DanmakuSourceSettings(enabled = true, interfaceUrl = "http://127.0.0.1:18158"), stored().danmakuSource)
        compose.waitForIdle()
        // A successful save closes the dialog, so the field's label is gone.
        compose.onNodeWithText("接口根地址").assertDoesNotExist()
    }

    @Test
    fun settingsRouteOpensTheScreenAndBackLeavesItClearingTheImageMemoryAndThePlaybackState() {
        // Read once and handed to the route as a fixed value.
        val settings = stored()
        // The image loader's memory cache is seeded with one bitmap so that its clearing can be
        // seen.
        val images = container.getEmbyImageLoader(settings, server, session, 256).memoryCache!!
        images[MemoryCache.Key("poster")] = MemoryCache.Value(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Marks the player as active with a media title, which leaving settings is expected to
        // clear.
        container.remoteControlHub.updatePlayback(true, "纸灯笼", true, false, false, 1_000L, 9_000L, null)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            TvxTheme {
                // Two routes: a plain home text, and settings through settingsRoute.
                NavHost(navController = nav, startDestination = "home") {
                    composable("home") { Text("首页") }
                    composable("settings") { settingsRoute(container = container, settings = settings, navController = nav) }
                }
            }
        }
        // Navigation runs on the UI thread; the wait below confirms that the settings screen
        // loaded the mock's libraries.
        compose.runOnUiThread { nav.navigate("settings") }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("电影")).fetchSemanticsNodes().isNotEmpty() }
        // Opening settings leaves the cached image in place.
        assertEquals(1, images.keys.size)

        // A system back press pops the settings route.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()

        assertEquals("home", nav.currentDestination?.route)
        compose.onNodeWithText("首页").assertExists()
        // Leaving settings empties the image memory cache and resets the playback state.
        assertTrue(images.keys.isEmpty())
        assertFalse(container.remoteControlHub.state.value.playerActive)
        assertEquals(null, container.remoteControlHub.state.value.mediaTitle)
    }

    @Test
    fun exportLogsSharesTheZipThroughTheFileProvider() {
        // Writes a log line synchronously, so that a log file exists before the export.
        AppLog.eSync("Settings", "export-line")
        // AppLog keeps the folder of its first init in this process; the exporter shares from there.
        val filesDir = AppLog.listFiles().first().parentFile!!.parentFile!!
        // getFilesDir is overridden, so the screen's context points at that same directory.
        showScreen { base -> object : ContextWrapper(base) { override fun getFilesDir() = filesDir } }
        click("导出日志")

        // Robolectric records the started activity on the application instead of launching it; the
        // share goes out as a chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The read-permission grant must be on the send intent, or the receiving app cannot open
        // the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        val zip = AppLog.listFiles().first { it.name.startsWith("export-") && it.name.endsWith(".zip") }
        // The single shared URI names the zip under the provider's logs path.
        assertEquals("content://com.dorrilin.emby.fileprovider/logs/${zip.name}", uri.toString())
        // A nonzero length shows the zip was actually written.
        assertTrue(zip.length() > 0)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @OptIn(ExperimentalTestApi::class)
    fun dpadDownWalksTheWholePageInOrder() {
        showScreen()
        // The first line of the focused row after each Down, as the remote walks the page.
        val walked = List(34) {
            compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
            compose.waitForIdle()
            compose.onAllNodes(isFocused()).fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.firstOrNull()?.text
        }
        // A row of each section, in page order; the last is the home library switch.
        val rows = listOf("缓存", "左右键调整", "视频解码模式（Exo/VLC）", "详细诊断日志", "导出日志", "自定义接口地址", "显示开关", "底部弹幕", "SOCKS5 全局代理", "编辑代理参数", "打开遥控", "电影")
        // indexOf gives each row's first visit; every row must be found and the indices must
        // ascend, which means the sections are reached in page order.
        val at = rows.map { walked.indexOf(it) }
        // The walked list is the failure message, so a failure shows the whole focus path.
        assertTrue("walked $walked", at.none { it < 0 } && at == at.sorted())
    }
}
