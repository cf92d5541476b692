/*
 * Drives the servers screens' jobs (input validation, probe, save with login, the loopback draft
 * portal and the scheme switch) through the app's real container, against a MockWebServer on
 * loopback. Every check reads the stored settings back through container.prefs, so the @Before
 * step first empties the server list and all sessions. The probe and save calls take a Compose
 * state holding the current settings, the validated input and a LanServerDraft from draft(), which
 * points at the mock's port under /emby.
 */
package com.dorrilin.emby.ui

import androidx.compose.runtime.mutableStateOf
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LanServerDraft
import com.dorrilin.emby.data.LanServerInputPortal
import com.dorrilin.emby.ui.screens.SchemeSelectedHandler
import com.dorrilin.emby.ui.screens.applyLanDraft
import com.dorrilin.emby.ui.screens.buildLanSeedDraft
import com.dorrilin.emby.ui.screens.probeLanServer
import com.dorrilin.emby.ui.screens.saveLanServer
import com.dorrilin.emby.ui.screens.validateCurrentInput
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The servers screens' jobs through the real TvxApp container, against a MockWebServer on loopback. */
@RunWith(RobolectricTestRunner::class)
class ServersScreensTest {

    /**
     * A getter rather than a stored value, so each access goes through the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private val container get() = app.container

    // A small Emby: public info, and a login that only takes demo/demo123.
    private val web = MockWebServer().apply {
        // Requests are routed by path suffix, so the /emby prefix the draft adds does not matter;
        // any other path answers 404.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.endsWith("/System/Info/Public") ->
                        MockResponse().setBody("""{"Id":"srv","ServerName":"Home","Version":"4.8"}""")
                    path.endsWith("/Users/AuthenticateByName") -> {
                        // The login body is read as text and matched on the quoted values, so
                        // field names and order do not matter; any other pair gets 401, which the
                        // wrong-password test relies on.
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
        // Started at construction, so web.port is known before any test builds its draft or input.
        start()
    }

    // The settings file outlives a test, so each starts with no servers.
    @Before
    fun noServers() = runBlocking {
        // Clears the server list, the current session and the per-server sessions together; all
        // other settings keep whatever an earlier test left.
        container.prefs.update { it.copy(servers = emptyList(), session = null, sessionsByServer = emptyMap()) }
    }

    /**
     * In the down-server test the server has already been shut down by the test before this runs.
     */
    @After
    fun tearDown() = web.shutdown()

    /**
     * The defaults give the one login the mock accepts; tests override a single field, either a
     * wrong password or a null username with the server down.
     */
    private fun draft(username: String? = "demo", password: String? = "demo123") = LanServerDraft(
        host = "127.0.0.1", port = web.port, path = "/emby", username = username, password = password,
    )

    @Test
    fun addProbesThenSavesTheServerWithItsLogin() = runBlocking {
        // A Compose state seeded from the stored settings, handed to the probe and save jobs as
        // the screen hands over its own.
        val settings = mutableStateOf(container.prefs.settingsFlow.first())
        // The last argument is the override IP, blank here; invalid input gives null, so !! fails
        // the test at this point.
        val input = validateCurrentInput("http", "127.0.0.1", web.port.toString(), "/emby", "")!!
        // Compared without trailing slashes, so the check holds whether or not baseUrl ends in
        // one.
        assertEquals("http://127.0.0.1:${web.port}/emby", input.baseUrl.trimEnd('/'))

        // getOrThrow turns a failed probe into a test failure carrying the probe's own exception.
        val probe = probeLanServer(container, input, draft(), settings).getOrThrow()
        assertTrue(probe.reachable)
        // The message is made from the public info's ServerName and Version: "Home" and "4.8" give
        // "Home v4.8".
        assertEquals("Home v4.8", probe.message)

        // Null is passed as the second argument, and the store afterwards holds exactly one
        // server.
        val saved = saveLanServer(container, null, input, draft(), settings)
        assertEquals(UiState.Success("已保存并登录"), saved)
        val stored = container.prefs.settingsFlow.first()
        val server = stored.servers.single()
        // A blank name is filled from the server's own name.
        assertEquals("Home", server.name)
        // The login becomes the current session and is also kept per server, keyed by the new
        // server's id, with the token the mock returned.
        assertEquals(server.id, stored.session?.serverId)
        assertEquals("tok-1", stored.sessionsByServer[server.id]?.accessToken)
    }

    @Test
    fun aWrongPasswordSavesNothing() = runBlocking {
        val settings = mutableStateOf(container.prefs.settingsFlow.first())
        val input = validateCurrentInput("http", "127.0.0.1", web.port.toString(), "/emby", "")!!

        val saved = saveLanServer(container, null, input, draft(password = "nope"), settings)

        // The 401 comes back as an error state, and nothing is written: no server and no session.
        assertEquals(UiState.Error("添加失败：账号或密码错误"), saved)
        val stored = container.prefs.settingsFlow.first()
        assertTrue(stored.servers.isEmpty())
        assertNull(stored.session)
    }

    @Test
    fun aServerThatIsDownIsSavedWithoutALogin() = runBlocking {
        val settings = mutableStateOf(container.prefs.settingsFlow.first())
        val input = validateCurrentInput("http", "127.0.0.1", web.port.toString(), "/emby", "")!!
        // Stopping the mock before saving makes every request to it fail, so the save has to
        // complete without reaching the server.
        web.shutdown()

        // With no username and no reachable server, the result is a success state with a different
        // message from the one after a login.
        assertEquals(UiState.Success("已保存"), saveLanServer(container, null, input, draft(username = null), settings))
        // The stored base URL is exactly the validated input's.
        assertEquals(input.baseUrl, container.prefs.settingsFlow.first().servers.single().baseUrl)
    }

    @Test
    fun aDraftSubmittedOverTheLoopbackPortalFillsTheForm() {
        // Each form field is a blank MutableState that the portal's callback writes into through
        // applyLanDraft.
        val (name, scheme, host, port) = List(4) { mutableStateOf("") }
        val (path, overrideIp, user, pass) = List(4) { mutableStateOf("") }
        val (catalog, icon) = List(2) { mutableStateOf("") }
        val bypass = mutableStateOf(false)
        val message = mutableStateOf("")
        // The portal listens on its own port and calls onDraftReceived for a submitted draft;
        // runBlocking makes the callback wait for applyLanDraft, and the assertions after the 200
        // read the fields at once.
        val portal = LanServerInputPortal(
            json = container.json,
            localIp = "127.0.0.1",
            onDraftReceived = { draft ->
                runBlocking { applyLanDraft(draft, name, scheme, host, port, path, overrideIp, catalog, icon, bypass, user, pass, message) }
            },
        )
        try {
            // Everything after token= in the landing URL is taken as the token that the submit
            // request must repeat.
            val token = portal.landingUrl.substringAfter("token=")
            // The body exercises each normalisation: a padded name, an upper-case scheme, a path
            // without its leading slash and a padded password.
            val body = """{"displayName":" 客厅 ","scheme":"HTTPS","host":"127.0.0.1","port":8920,"path":"emby","username":"demo","password":" pw ","bypassProxy":true}"""
            // Sent to the portal's own port, not to the mock server's.
            val connection = URL("http://127.0.0.1:${portal.port}/api/submit?token=$token").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // doOutput is set before the body is written; reading responseCode below completes the
            // POST.
            connection.outputStream.use { it.write(body.toByteArray()) }
            assertEquals(200, connection.responseCode)

            assertEquals("客厅", name.value)
            // HTTPS is lower-cased, the numeric port becomes the string "8920", and the path gains
            // its leading slash.
            assertEquals("https", scheme.value)
            assertEquals("127.0.0.1", host.value)
            assertEquals("8920", port.value)
            assertEquals("/emby", path.value)
            assertEquals("demo", user.value)
            // The password is kept exactly as typed.
            assertEquals(" pw ", pass.value)
            assertTrue(bypass.value)
            // The form's message is set along with the fields.
            assertEquals("扫码配置已填入", message.value)
        } finally {
            // Closed in finally, so the portal's listener is released even when an assertion
            // fails.
            portal.close()
        }
    }

    @Test
    fun theFormsInputRules() {
        // An override that is not an IP, or a host that is no host, makes the input invalid.
        assertNull(validateCurrentInput("http", "127.0.0.1", "8096", "/emby", "not an ip"))
        // A blank host also gives null.
        assertNull(validateCurrentInput("http", "", "8096", "/emby", ""))
        // The override is trimmed, then checked and kept.
        assertEquals("127.0.0.2", validateCurrentInput("http", "127.0.0.1", "8096", "/emby", " 127.0.0.2 ")?.overrideIp)

        // The seed handed to the phone: scheme folded to http/https, port clamped or defaulted.
        val seed = buildLanSeedDraft(" A ", "FTP", " 127.0.0.1 ", "99999", "emby", " ", "", "", false, " ", "p")
        // The name and host are trimmed, an unknown scheme such as FTP folds to http, and 99999 is
        // clamped to 65535.
        assertEquals("A", seed.displayName)
        assertEquals("http", seed.scheme)
        assertEquals("127.0.0.1", seed.host)
        assertEquals(65535, seed.port)
        // A blank override and a blank username become null rather than empty strings.
        assertNull(seed.overrideIp)
        assertNull(seed.username)
        // A port that is not a number falls back to 8096.
        assertEquals(8096, buildLanSeedDraft("", "http", "127.0.0.1", "x", "", "", "", "", false, "", "").port)

        // Switching the scheme swaps a default port but keeps a custom one.
        val scheme = mutableStateOf("http")
        val port = mutableStateOf("8096")
        val host = mutableStateOf("127.0.0.1")
        // The handler is built over the three states and then invoked with the new scheme; from
        // 8096 under http it moves to 8920 under https.
        SchemeSelectedHandler(scheme, port, host)("HTTPS")
        assertEquals("https" to "8920", scheme.value to port.value)
        // A port set by hand, unlike the default before it.
        port.value = "9000"
        SchemeSelectedHandler(scheme, port, host)("http")
        // Switching back to http leaves the hand-set 9000 in place.
        assertEquals("http" to "9000", scheme.value to port.value)
    }
}
