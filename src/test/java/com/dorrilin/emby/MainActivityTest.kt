package com.dorrilin.emby

import android.os.Looper
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity as the manifest starts it, with AppNav's graph: the route it shows is the one AppNav
 * reports to the remote-control hub, and commands posted to the phone console's portal go through
 * AppNav's own collector.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private val http = OkHttpClient()
    private val route get() = app.container.remoteControlHub.state.value.route

    private fun settings(transform: (AppSettings) -> AppSettings) = runBlocking { app.container.prefs.update(transform) }

    /** Turns the main looper (and so the activity) until [done], for at most 15 seconds. */
    private fun turnUntil(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("not reached: $what (at $route)", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Starts MainActivity and turns until AppNav has reported its first route to the hub. */
    private fun start() {
        val before = app.container.remoteControlHub.state.value
        Robolectric.buildActivity(MainActivity::class.java).setup()
        turnUntil("AppNav's first route") { app.container.remoteControlHub.state.value !== before }
        // Its command collector starts in the same frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @After
    fun stopPortal() {
        settings { it.copy(remoteControlEnabled = false) }
        turnUntil("portal stopped") { !app.container.remotePortalState.value.running }
    }

    // One test: a second start in the same process would get the first one's settings store.
    @Test
    fun startsOnTheServersAndConsoleCommandsNavigate() {
        settings {
            it.copy(
                servers = listOf("a", "b", "c").map { id -> StoredServer(id = id, baseUrl = "http://127.0.0.1:1") },
                session = StoredSession(serverId = "a", userId = "u1", accessToken = "tok-a"),
                sessionsByServer = mapOf("b" to StoredSession(serverId = "b", userId = "u2", accessToken = "tok-b")),
                remoteControlToken = "",
                remoteControlPort = 0,
            )
        }
        start()
        assertEquals("servers", route)
        // AppNav gives the console a token when it has none.
        turnUntil("console token") { runBlocking { app.container.prefs.get() }.remoteControlToken.isNotBlank() }
        val token = runBlocking { app.container.prefs.get() }.remoteControlToken
        assertTrue(token, token.matches(Regex("[0-9a-f]{32}")))

        turnUntil("portal running") { app.container.remotePortalState.value.running }
        val port = app.container.remotePortalState.value.landingUrl!!.toHttpUrl().port
        fun send(body: String, what: String, done: () -> Boolean) {
            val request = Request.Builder().url("http://127.0.0.1:$port/api/command?token=$token")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            http.newCall(request).execute().use { assertEquals(200, it.code) }
            turnUntil(what, done)
        }

        send("""{"type":"HOME"}""", "home") { route == "home" }
        // Server "b" has a stored session: it becomes the active one, then details open.
        send("""{"type":"OPEN_DETAILS","arg":"m1","arg3":"b"}""", "details on b") { route == "details/{itemId}" }
        assertEquals("b", runBlocking { app.container.prefs.get() }.session?.serverId)
        // Server "c" has none: its login opens instead.
        send("""{"type":"OPEN_DETAILS","arg":"m2","arg3":"c"}""", "login on c") { route == "login/{serverId}" }
        // Back reaches the activity, whose back dispatcher pops the graph.
        send("""{"type":"BACK"}""", "back to details") { route == "details/{itemId}" }
        send("""{"type":"PLAY_ITEM","arg":"m1","arg2":"ms1"}""", "player") { route.startsWith("player/") }
    }

}
