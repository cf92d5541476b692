package com.dorrilin.emby.ui

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.ui.components.TvxRouteTransitionOverlay
import com.dorrilin.emby.ui.theme.TvxTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The servers list, the add form and the login as a remote drives them: the real AppNav graph over
 * the real TvxApp container, against a MockWebServer on loopback.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ServersRoutesTest {

    // Effects resume on the main thread, as the app's composition does, so that the screens'
    // callbacks change the back stack where it must be changed.
    @get:Rule
    val compose = createComposeRule(effectContext = Dispatchers.Main)

    private val container get() = (RuntimeEnvironment.getApplication() as TvxApp).container

    // A small Emby: public info, and a login that only takes demo/demo123; and an icon catalog.
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path == "/icons.json" -> MockResponse().setBody("""[{"name":"film","emoji":"🎬"}]""")
                    path.endsWith("/System/Info/Public") ->
                        MockResponse().setBody("""{"Id":"srv","ServerName":"Home","Version":"4.8"}""")
                    path.endsWith("/Users/AuthenticateByName") -> {
                        val body = request.body.readUtf8()
                        if (body.contains("\"demo\"") && body.contains("\"demo123\"")) {
                            MockResponse().setBody("""{"User":{"Id":"u1","Name":"demo"},"AccessToken":"tok-1"}""")
                        } else {
                            MockResponse().setResponseCode(401)
                        }
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }

    private val alpha = StoredServer(id = "a", baseUrl = "http://127.0.0.1:${web.port}/emby", name = "Alpha")
    private val beta = StoredServer(id = "b", baseUrl = "http://127.0.0.1:${web.port}/emby", name = "Beta")
    private val alphaSession = StoredSession(serverId = "a", userId = "u1", accessToken = "tok-a", userName = "demo")

    @After
    fun tearDown() = web.shutdown()

    private fun start(servers: List<StoredServer>, sessions: Map<String, StoredSession> = emptyMap(), active: StoredSession? = null) {
        // The remote-control portal stays off: it would take a fixed port that another run may hold.
        runBlocking {
            container.prefs.update {
                it.copy(servers = servers, session = active, sessionsByServer = sessions, remoteControlEnabled = false)
            }
        }
        compose.setContent { view = LocalView.current; TvxTheme { AppNav(container) } }
    }

    private lateinit var view: View

    /** The remote's Down, from its D-pad device (text fields move focus on D-pad keys only from one). */
    private fun remoteDown() {
        val remote = InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_DPAD).build()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(remote)
            compose.runOnUiThread { view.dispatchKeyEvent(event) }
        }
        compose.waitForIdle()
    }

    private fun settings(): AppSettings = runBlocking { container.prefs.settingsFlow.first() }

    // Effects run on the main looper, which the test thread turns while it waits.
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun route(): String = container.remoteControlHub.state.value.route

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { idleMain(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForRoute(target: String) = compose.waitUntil(10_000) { idleMain(); route() == target }

    // A form field takes text only after OK (Enter) has opened it for editing.
    private fun type(label: String, text: String) {
        val field = compose.onNodeWithText(label)
        field.performSemanticsAction(SemanticsActions.RequestFocus)
        field.performKeyInput { pressKey(Key.Enter) }
        field.performTextClearance()
        field.performTextInput(text)
    }

    @Test
    fun listDeletesAServerAfterConfirmingAndEntersAChosenOne() {
        start(listOf(alpha, beta), mapOf("a" to alphaSession))
        waitForText("Beta")

        // Focusing Beta makes it the server the header's delete acts on; the dialog asks first.
        compose.onNodeWithText("Beta").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.waitUntil(5_000) { idleMain(); compose.onAllNodesWithText("删除").fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(500)
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitForText("删除服务器")
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitUntil(5_000) { idleMain(); settings().servers.size == 1 }
        assertEquals(listOf("a"), settings().servers.map { it.id })

        // Alpha has a stored login: choosing it makes that session active and opens home.
        compose.onNodeWithText("Alpha").performClick()
        waitForRoute("home")
        assertEquals(alphaSession, settings().session)
    }

    @Test
    fun addProbesThenSavesWithLoginAndTheChosenIcon() {
        start(emptyList())
        waitForText("添加服务器")
        compose.onAllNodesWithText("添加服务器").onLast().performClick()
        waitForRoute("servers/add")
        waitForText("检测")

        type("服务器地址（域名或 IP）", "127.0.0.1")
        type("端口", web.port.toString())
        type("用户名", "demo")
        type("密码", "demo123")
        // The icon picker loads the catalog from its URL; the chosen icon goes with the server.
        type("图标目录 URL（可选）", web.url("/icons.json").toString())
        waitForText("🎬")
        compose.onNodeWithText("🎬").performScrollTo().performClick()
        waitForText("图标：film")
        compose.onNodeWithText("检测").performScrollTo().performClick()
        waitForText("Home v4.8")

        compose.onNodeWithText("连接并保存").performScrollTo().performClick()
        waitForRoute("servers")
        val saved = settings()
        assertEquals("Home", saved.servers.single().name)
        assertEquals("tok-1", saved.session?.accessToken)
        assertEquals(saved.servers.single().id, saved.session?.serverId)
        assertEquals("film", saved.servers.single().iconKey)
        // The servers list shows the server with its icon.
        waitForText("🎬")
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    fun theRemoteWalksTheAddFormDownToThePairingQrShownWhole() {
        start(emptyList())
        waitForText("添加服务器")
        compose.onAllNodesWithText("添加服务器").onLast().performClick()
        waitForRoute("servers/add")
        compose.waitUntil(10_000) { idleMain(); compose.onAllNodesWithContentDescription("LAN pairing QR").fetchSemanticsNodes().isNotEmpty() }
        // From 服务器地址, each Down stops on the next row, the proxy switch among them, down to 刷新二维码.
        val walked = mutableListOf<String?>()
        while (walked.size < 14 && walked.lastOrNull() != "刷新二维码") {
            remoteDown()
            walked += compose.onAllNodes(isFocused()).fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.firstOrNull()?.text
        }
        assertTrue("walked $walked", "不走代理：关" in walked && walked.last() == "刷新二维码")
        // The QR above it is in view whole.
        val qr = compose.onNodeWithContentDescription("LAN pairing QR").fetchSemanticsNode()
        assertEquals(qr.size.height.toFloat(), qr.boundsInRoot.height)
    }

    @Test
    fun editOpensTheStoredServerAndClearsItsLogin() {
        start(listOf(alpha), mapOf("a" to alphaSession), active = alphaSession)
        waitForText("编辑")
        compose.onNodeWithText("编辑").performClick()
        waitForRoute("servers/edit/{serverId}")
        // The form holds the stored server's address and the logged-in user.
        waitForText("Alpha")
        compose.onNodeWithText("127.0.0.1").assertExists()
        compose.onNodeWithText("demo").assertExists()

        compose.onNodeWithText("清除登录").performScrollTo().performClick()
        waitForRoute("servers")
        assertNull(settings().session)
        assertNull(settings().sessionsByServer["a"])
    }

    @Test
    fun loginWithAWrongPasswordStaysThenTheRightOneOpensHome() {
        start(listOf(beta))
        waitForText("Beta")
        // Beta has no stored login, so choosing it asks for one.
        compose.onNodeWithText("Beta").performClick()
        waitForRoute("login/{serverId}")
        waitForText("用户名")

        compose.onNodeWithText("用户名").performTextInput("demo")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onAllNodesWithText("登录").onLast().performClick()
        waitForText("登录失败: 账号或密码错误")
        assertEquals("login/{serverId}", route())
        assertNull(settings().session)

        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput("demo123")
        compose.onAllNodesWithText("登录").onLast().performClick()
        waitForRoute("home")
        assertEquals(StoredSession("b", "u1", "tok-1", "demo"), settings().session)
        assertEquals("tok-1", settings().sessionsByServer["b"]?.accessToken)
    }

    @Test
    fun aRouteTransitionCutShortByANullKeyLeavesNoOverlay() {
        var key by mutableStateOf<Any?>("servers")
        // The overlay's effect resumes on the main looper, so each frame lets that looper run.
        fun run(ms: Int) = repeat(ms / 16) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
        compose.mainClock.autoAdvance = false
        compose.setContent { TvxTheme { TvxRouteTransitionOverlay(transitionKey = key, label = "首页") } }
        run(32)
        key = "home"
        run(100)
        compose.onNodeWithText("首页").assertExists()
        key = null
        run(1_000)
        compose.onAllNodesWithText("首页").assertCountEquals(0)
    }
}
