package com.dorrilin.emby.ui

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.data.RemoteCommandType
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.player.PlayerEngine
import com.dorrilin.emby.ui.screens.PlayerScreen
import com.dorrilin.emby.ui.theme.TvxTheme
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The player screen as the player route composes it, with the real TvxApp and AppContainer,
 * against the stand-in Emby server (its 3-second clips). Robolectric has no codecs: ExoPlayer plays
 * the clips with their tracks unselected and its own clock, so the main looper runs with real time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    private lateinit var settings: AppSettings
    private var exits = 0
    private val showScreen = mutableStateOf(true)

    @Before
    fun signIn() = runBlocking {
        val server = StoredServer(id = "s1", baseUrl = "http://127.0.0.1:$PORT", name = "Stand-in")
        val bare = AppSettings(deviceId = "device-1", servers = listOf(server))
        val api = EmbyApi.create(app.container.json, server, app.container.getEmbyOkHttp(bare, server, null, 64))
        val auth = api.authenticateByName("demo", "demo123")
        settings = bare.copy(session = StoredSession(serverId = "s1", userId = auth.user!!.id, accessToken = auth.accessToken))
        val episodes = EmbyApi.create(app.container.json, server, app.container.getEmbyOkHttp(settings, server, settings.session, 64))
            .getItems(settings.session!!.userId, recursive = true, includeItemTypes = "Episode")
        episodeIds = episodes.items.associate { it.name.orEmpty() to it.id!! }
        movieIds = EmbyApi.create(app.container.json, server, app.container.getEmbyOkHttp(settings, server, settings.session, 64))
            .getItems(settings.session!!.userId, recursive = true, includeItemTypes = "Movie")
            .items.associate { it.name.orEmpty() to it.id!! }
    }

    private fun compose(itemId: String, startTicks: Long = 0L, engine: PlayerEngine = PlayerEngine.EXO) {
        val s = settings.copy(preferredPlayer = engine)
        rule.setContent {
            TvxTheme {
                if (showScreen.value) {
                    PlayerScreen(app.container, s, itemId, initialStartTicks = startTicks, onExit = { exits++; showScreen.value = false })
                }
            }
        }
    }

    /** Runs the main looper with its clock following real time, as a device's would. */
    private fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            val before = System.nanoTime()
            Thread.sleep(10)
            val stepMs = ((System.nanoTime() - before) / 1_000_000).coerceAtMost(20)
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            // Compose's frame clock and the screen's effect delays follow the same time.
            rule.mainClock.advanceTimeBy(stepMs)
        }
        return done()
    }

    private fun reports(kind: String, item: String) = log.filter { it.startsWith("[report $kind]") && " item=$item " in it }

    private fun position(line: String) = Regex("position=([0-9.]+)s").find(line)!!.groupValues[1].toDouble()

    private fun remote(type: RemoteCommandType, arg: String? = null) {
        app.container.remoteControlHub.tryEmit(type, "test", arg)
        runUntil(300) { false }
    }

    private fun back() {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        runUntil(300) { false }
    }

    private fun click(text: String) {
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().performClick()
        runUntil(300) { false }
    }

    /** A remote key, down and up, through the activity's window as a device delivers it. */
    private fun key(code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_DPAD)
            rule.runOnUiThread { rule.activity.window.decorView.dispatchKeyEvent(event) }
        }
        runUntil(300) { false }
    }

    private fun focusedText() = rule.onAllNodes(isFocused()).fetchSemanticsNodes().singleOrNull()
        ?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString(" ").orEmpty()

    @Test
    fun aSidePanelOpensOnItsFirstOptionDownMovesInItAndBackClosesIt() {
        // Another test of the class may have played it already: this start is a new report.
        val started = reports("start", "纸灯笼").size
        compose(movieIds.getValue("纸灯笼"))
        assertTrue(runUntil(20_000) { reports("start", "纸灯笼").size > started })
        // The controls show with the focus on the play button; Right twice reaches 字幕, whose OK
        // opens its panel.
        remote(RemoteCommandType.SHOW_CONTROLS)
        assertTrue(focusedText(), runUntil(2_000) { focusedText() in setOf("播放", "暂停") })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(focusedText(), runUntil(2_000) { "关闭字幕" in focusedText() })
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focusedText(), "外挂" in focusedText())
        // One Back closes the panel; the player stays.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(rule.onAllNodesWithText("选择字幕").fetchSemanticsNodes().isEmpty())
        assertEquals(0, exits)
    }

    @Test
    fun playsFromTheStartPositionAndReportsStartProgressAndStop() {
        compose(movieIds.getValue("港湾灯火"), startTicks = 20_000_000L)
        assertTrue(runUntil(20_000) { reports("start", "港湾灯火").isNotEmpty() })
        // Resumed at 2 s: the start report (sent 1.2 s after the screen opens) is past 2 s, and
        // carries the play method.
        val start = reports("start", "港湾灯火").single()
        assertTrue(start, position(start) >= 2.0 && "PlayMethod=DirectStream" in start)
        // Progress follows every 10 s.
        assertTrue(runUntil(15_000) { reports("progress", "港湾灯火").isNotEmpty() })
        back()
        back()
        assertEquals(1, exits)
        assertTrue(runUntil(5_000) { reports("stopped", "港湾灯火").isNotEmpty() })
    }

    @Test
    fun seeksByTheRemoteAndExitsWithBackAfterTheStopReport() {
        compose(movieIds.getValue("纸灯笼"))
        assertTrue(runUntil(20_000) { reports("start", "纸灯笼").isNotEmpty() })
        remote(RemoteCommandType.PLAY_PAUSE)
        remote(RemoteCommandType.SEEK_TO_MS, "500")
        // The seek reports its position at once.
        assertTrue(runUntil(5_000) { reports("progress", "纸灯笼").any { position(it) in 0.4..0.9 } })
        // Back first hides the controls, then leaves; leaving sends the stop report.
        back()
        assertEquals(0, exits)
        back()
        assertEquals(1, exits)
        assertTrue(runUntil(5_000) { reports("stopped", "纸灯笼").isNotEmpty() })
    }

    @Test
    fun theNextEpisodeOfTheSeasonPlaysAtTheEnd() {
        compose(episodeIds.getValue("搬家"))
        assertTrue(runUntil(40_000) { reports("start", "停电").isNotEmpty() })
        assertTrue(reports("stopped", "搬家").isNotEmpty())
    }

    @Test
    fun subtitleAndAudioChoicesAreRememberedForTheNextEpisode() {
        compose(episodeIds.getValue("新邻居"))
        assertTrue(runUntil(20_000) { reports("start", "新邻居").isNotEmpty() })
        remote(RemoteCommandType.PLAY_PAUSE)
        remote(RemoteCommandType.OPEN_SUBTITLE)
        click("外挂")
        assertTrue(runUntil(5_000) { reports("progress", "新邻居").any { "EventName=SubtitleTrackChange" in it } })
        remote(RemoteCommandType.OPEN_AUDIO)
        click("aac")
        // The choice is stored for the series through the app's preferences.
        val stored = runBlocking { app.container.prefs.settingsFlow.first() }.seriesPlaybackPreferenceByKey.values.single()
        assertTrue(stored.toString(), stored.subtitle != null)
        // The next episode starts with the remembered subtitle.
        remote(RemoteCommandType.NEXT_ITEM)
        assertTrue(runUntil(20_000) { reports("start", "旧照片").isNotEmpty() })
        val subtitleIndex = Regex("SubtitleStreamIndex=(\\d+)").find(reports("start", "旧照片").single())
        assertTrue(reports("start", "旧照片").single(), subtitleIndex != null && subtitleIndex.groupValues[1] != "-1")
    }

    @Test
    fun danmakuIsMatchedAndLoadedForTheEpisode() {
        settings = settings.copy(
            danmakuSource = DanmakuSourceSettings(enabled = true, interfaceUrl = "http://127.0.0.1:${PORT + 1}"),
        )
        compose(episodeIds.getValue("停电"))
        assertTrue(log.joinToString("\n"), runUntil(20_000) { log.any { it.startsWith("[comment]") } })
        assertTrue(log.any { it.startsWith("[match]") })
    }

    @Test
    fun switchingToVlcKeepsThePositionAndItsStartFailureShowsAsTheError() {
        compose(movieIds.getValue("安静的轨道"), startTicks = 15_000_000L)
        assertTrue(runUntil(20_000) { reports("start", "安静的轨道").isNotEmpty() })
        remote(RemoteCommandType.PLAY_PAUSE)
        remote(RemoteCommandType.SHOW_CONTROLS)
        click("播放设置")
        click("VLC")
        // libVLC's native library does not load here: the screen shows the failure, no crash.
        assertTrue(runUntil(10_000) {
            rule.onAllNodesWithText("VLC 初始化失败", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        })
        back()
        back()
        assertTrue(runUntil(5_000) { reports("stopped", "安静的轨道").isNotEmpty() })
        // The position the ExoPlayer reached carries over to the new engine.
        assertTrue(reports("stopped", "安静的轨道").single(), position(reports("stopped", "安静的轨道").single()) >= 1.5)
    }

    companion object {
        const val PORT = 18170
        private lateinit var process: Process
        val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        lateinit var episodeIds: Map<String, String>
        lateinit var movieIds: Map<String, String>
        private lateinit var danmaku: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            process = ProcessBuilder("python3", "stubs/emby_server.py", PORT.toString())
                .directory(File(".").absoluteFile).redirectErrorStream(false).start()
            val ready = java.util.concurrent.CountDownLatch(1)
            Thread {
                process.inputStream.bufferedReader().forEachLine { line ->
                    log += line
                    if (line.startsWith("Stand-in Emby server")) ready.countDown()
                }
            }.apply { isDaemon = true }.start()
            Thread { process.errorStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
            // The servers stop with this JVM even when it ends abruptly.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            check(ready.await(20, TimeUnit.SECONDS)) { "stand-in Emby server did not start" }
            danmaku = ProcessBuilder("python3", "stubs/danmaku_server.py", (PORT + 1).toString())
                .directory(File(".").absoluteFile).start()
            Runtime.getRuntime().addShutdownHook(Thread { danmaku.destroy() })
            val danmakuReady = java.util.concurrent.CountDownLatch(1)
            Thread {
                danmaku.inputStream.bufferedReader().forEachLine { line ->
                    log += line
                    if (line.startsWith("Stand-in danmaku API")) danmakuReady.countDown()
                }
            }.apply { isDaemon = true }.start()
            Thread { danmaku.errorStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
            check(danmakuReady.await(20, TimeUnit.SECONDS)) { "stand-in danmaku API did not start" }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            process.destroy()
            danmaku.destroy()
        }
    }
}
