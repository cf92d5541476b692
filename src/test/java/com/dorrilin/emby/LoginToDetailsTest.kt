package com.dorrilin.emby

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.test.platform.app.InstrumentationRegistry
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.drawOnEachTraversalAsATv
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A user's first run, as MainActivity starts it: from the empty servers list, add the Emby stand-in,
 * log in as demo/demo123 with D-pad keys and typed text, land on home and open an item's details;
 * and the same through the login screen of a stored server without a session.
 * The route shown is the one AppNav reports to the remote-control hub.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginToDetailsTest {

    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private lateinit var emby: Process
    private lateinit var activity: MainActivity
    private val route get() = app.container.remoteControlHub.state.value.route

    @Before
    fun startStandIn() {
        emby = ProcessBuilder("python3", "stubs/emby_server.py", "$PORT")
            .redirectErrorStream(true).redirectOutput(File("target/emby-stand-in-$PORT.log")).start()
        val until = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", PORT).close() }.isFailure) {
            assertTrue("stand-in did not start", System.currentTimeMillis() < until)
            Thread.sleep(100)
        }
    }

    @After
    fun stopStandIn() {
        emby.destroy()
    }

    private fun turn(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < until)
    }

    private fun turnUntil(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("not reached: $what (at $route)", System.currentTimeMillis() < until)
            turn(20)
        }
    }

    /** A remote's key: down and up from its D-pad (the device each event names), through the window's view root. */
    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        val source = InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD
        val remote = InputDevice.Builder().setId(7).setName("TV remote").setSources(source)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, remote.id, 0, 0, source)
            shadowOf(event).setDevice(remote)
            activity.window.decorView.viewRootImpl.dispatchInputEvent(event)
            turn(40)
        }
        turn(600)
    }

    /** Text as the on-screen keyboard commits it into the focused field. */
    private fun type(text: String) {
        val connection = activity.window.decorView.findFocus()?.onCreateInputConnection(EditorInfo())
        assertNotNull("no field takes \"$text\"", connection)
        connection!!.commitText(text, 1)
        turn(300)
    }

    @Test
    fun addServerLogInAndOpenDetails() {
        // The phone console's portal takes a fixed port: it stays off here.
        runBlocking { app.container.prefs.update { it.copy(remoteControlEnabled = false) } }
        val before = app.container.remoteControlHub.state.value
        start(before)
        assertEquals("servers", route)
        turn(1_000)

        // No server yet: the add-server card has the focus. In the form, 服务器地址 has it; OK starts editing,
        // Back ends it. The address's port wins over the port field.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        turnUntil("add server") { route == "servers/add" }
        turn(1_000)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        type("127.0.0.1:$PORT")
        press(KeyEvent.KEYCODE_BACK)
        // Down: http, 路径, 显示名称, 指定 IP, 图标目录 URL, 不走代理, then 用户名 and 密码 for the login.
        repeat(7) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        type("demo")
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        type("demo123")
        press(KeyEvent.KEYCODE_BACK)
        // 刷新二维码, then 连接并保存: it logs in and saves the server with its session.
        repeat(2) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        turnUntil("server saved, back on the list") { route == "servers" && runBlocking { app.container.prefs.get() }.servers.size == 1 }
        val settings = runBlocking { app.container.prefs.get() }
        val server = settings.servers.single()
        assertEquals(PORT, server.baseUrl.toHttpUrl().port)
        assertEquals("demo", settings.sessionsByServer[server.id]?.userName ?: settings.session?.userName)
        turn(1_000)

        // The new server has the focus and a session: OK opens home.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        homeToDetails()
    }

    @Test
    fun logInOnTheLoginScreenAndOpenDetails() {
        runBlocking {
            app.container.prefs.update {
                it.copy(remoteControlEnabled = false, servers = listOf(StoredServer(id = "s", baseUrl = "http://127.0.0.1:$PORT", name = "Stand-in")))
            }
        }
        start(app.container.remoteControlHub.state.value)
        turn(1_000)
        // The server without a session has the focus: OK opens its login, whose 用户名 field takes
        // the text at once; Down moves on from a field.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        turnUntil("login") { route == "login/{serverId}" }
        turn(1_000)
        type("demo")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        type("demo123")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        homeToDetails()
        assertEquals("demo", runBlocking { app.container.prefs.get() }.session?.userName)
    }

    /** MainActivity on a TV's window, which is never in touch mode, and draws on each traversal. */
    private fun start(before: Any) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        activity.drawOnEachTraversalAsATv()
        turnUntil("AppNav's first route") { app.container.remoteControlHub.state.value !== before }
    }

    /**
     * Home's focus lands on the top bar's 首页 or on the hero's 播放, whichever takes it first; Up
     * goes to the top bar from either, Down to the hero's actions, whose OK opens details.
     */
    private fun homeToDetails() {
        turnUntil("home") { route == "home" }
        turn(2_000)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        turnUntil("details") { route == "details/{itemId}" }
    }

    private companion object {
        const val PORT = 18181
    }
}
