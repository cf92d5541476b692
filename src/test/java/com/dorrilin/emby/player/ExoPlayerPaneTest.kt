/*
 * Plays real sample clips through ExoPlayerPane inside a Robolectric activity, using the OkHttp
 * client the app container builds for a stored server and session. MockWebServer serves each clip
 * from disk and honours Range starts, and it records every request so the tests can check the
 * token header and the fetch pattern. The pane's callbacks append to shared lists, which the tests
 * read after driving the main looper with runUntil. Hiding the pane through showPane is the only
 * way a test ends playback, and tearDown does the same before the server shuts down.
 */
package com.dorrilin.emby.player

import android.graphics.Paint
import android.net.Uri
import android.view.TextureView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import com.dorrilin.emby.TvxApp
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import io.github.peerless2012.ass.media.type.AssRenderType
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The pane as the player screen composes it, with the app's own Emby OkHttp client, playing the
 * stand-in library's 3-second clip from MockWebServer. Robolectric has no codecs, so ExoPlayer
 * plays with its tracks unselected and its own clock; the main looper's clock runs with real time.
 */
@RunWith(RobolectricTestRunner::class)
class ExoPlayerPaneTest {

    /**
     * The application is cast to TvxApp so its container can build the real client.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TvxApp
    /**
     * This is a relative path, so it resolves against the directory the tests are run from.
     */
    private val media = File("stubs/library/media")
    /**
     * Keys are request paths without their query; any path not listed here gets a 404.
     */
    private val files = mapOf(
        "/emby/Videos/m1/stream.mp4" to File(media, "sample.mp4").readBytes(),
        "/emby/Videos/m1/stream.mkv" to File(media, "sample.mkv").readBytes(),
        "/emby/Videos/m1/m1/Subtitles/2/Stream.srt" to File(media, "sample.chi.srt").readBytes(),
    )
    /**
     * It is synchronized because the dispatcher runs on the server's threads while the assertions
     * read the list on the test thread.
     */
    private val requests = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Dropping the query lets "stream.mp4?Static=true" match its file. The
                // missing-item test relies on every fetch of an unlisted path ending here with a
                // 404.
                val body = files[request.path?.substringBefore('?')] ?: return MockResponse().setResponseCode(404)
                // A Range request gets the rest of the file from its start (206); a plain one the whole.
                val from = request.getHeader("Range")?.substringAfter("bytes=")?.substringBefore('-')?.toInt()
                    ?: return MockResponse().setBody(Buffer().write(body))
                // For a 1000-byte file and "Range: bytes=600-", the reply is a 206 with
                // Content-Range "bytes 600-999/1000" and the last 400 bytes. Any end given in the
                // Range header is ignored.
                return MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                    .setBody(Buffer().write(body, from, body.size - from))
            }
        }
        // The server is started in the initializer so that web.url already works when compose
        // builds its URLs.
        start()
    }
    /**
     * Every progress and state callback is stamped with elapsed realtime; the trace is used only
     * as the failure message for the event assertions.
     */
    private val trace = Collections.synchronizedList(mutableListOf<String>())
    /**
     * "ready" and "progress" are added at most once each, but "ended" is added on every end, so a
     * second end would fail the exact-list checks.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())
    /**
     * The array is replaced whole on each tick, with the position at [0] and the duration at [1].
     */
    private var lastProgress = LongArray(2)
    /**
     * This holds the message from onTranscodeFallback; the tests stop waiting once it is set.
     */
    private var error: String? = null
    /**
     * The tests treat the player coming back as null as the sign that the pane released it.
     */
    private var player: Player? = null
    /**
     * Setting this to false removes the pane from composition, which releases the player.
     */
    private val showPane = mutableStateOf(true)

    @After
    fun tearDown() {
        // The pane leaves composition, releasing its player and ending its progress loop, before
        // the next test shares this process's main-thread dispatcher.
        showPane.value = false
        // Waits for the release callback before the final idle and the server shutdown.
        runUntil(2_000) { player == null }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        web.shutdown()
    }

    /**
     * Builds a one-server settings object whose session points at that server, asks the container
     * for its client, and composes the pane reading showPane.
     */
    private fun compose(
        path: String,
        mimeType: String = "video/mp4",
        subtitles: List<MediaItem.SubtitleConfiguration> = emptyList(),
        subtitleLanguage: String? = null,
    ) {
        // web.url("/") ends in a slash, which is trimmed so the stored base URL has none.
        val server = StoredServer(id = "s1", baseUrl = web.url("/").toString().trimEnd('/'), name = "Home")
        val settings = AppSettings(
            deviceId = "device-1",
            servers = listOf(server),
            session = StoredSession(serverId = "s1", userId = "u1", accessToken = "t1"),
        )
        val client = app.container.getEmbyOkHttp(settings, server, settings.session, 128)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            if (showPane.value) {
                // Only a Matroska clip asks for the direct ASS renderer; the mp4 and 404 tests
                // pass false.
                ExoPlayerPane(
                    okHttpClient = client,
                    url = web.url(path).toString(),
                    subtitleConfigs = subtitles,
                    hasSelectedSubtitle = subtitleLanguage != null,
                    selectedSubtitleLanguage = subtitleLanguage,
                    requestedAudioTrack = null,
                    shouldUseDirectAssRenderer = mimeType == MimeTypes.VIDEO_MATROSKA,
                    mimeType = mimeType,
                    audioCodecHint = "aac",
                    audioBridgeUrl = null,
                    vlcDecodeMode = VlcDecodeMode.HARDWARE,
                    preferSoftwareAudioRenderer = false,
                    preferSoftwareVideoRenderer = false,
                    preferTextureOutput = false,
                    hdrSmpteAutoCorrection = false,
                    embeddedAssRenderType = AssRenderType.LEGACY,
                    showNativeSubtitles = false,
                    onPlayerReady = { player = it },
                    onProgress = { positionMs, durationMs, _, _ ->
                        lastProgress = longArrayOf(positionMs, durationMs)
                        trace += "p$positionMs/$durationMs@${android.os.SystemClock.elapsedRealtime()}"
                        if (positionMs > 0 && "progress" !in events) events += "progress"
                    },
                    onPlaybackStateChanged = { state, _, isPlaying, _ ->
                        trace += "s$state/$isPlaying@${android.os.SystemClock.elapsedRealtime()}"
                        if (state == Player.STATE_READY && "ready" !in events) events += "ready"
                    },
                    onPlaybackSpeedSample = {},
                    onPlaybackEnded = { events += "ended" },
                    onTranscodeFallback = { error = it },
                )
            }
        }
    }

    /** Runs the main looper with its clock following real time, as a device's would. */
    private fun runUntil(timeoutMs: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            // The looper is advanced by the time that really passed. If the 10 ms sleep overshoots
            // to 35 ms, the looper still moves only 20 ms, as the cap above says.
            val before = System.nanoTime()
            Thread.sleep(10)
            // At most 20 ms a step, so a slow machine never skips the pane's half-second ticks.
            ShadowLooper.idleMainLooper(((System.nanoTime() - before) / 1_000_000).coerceAtMost(20), TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun playsTheClipThroughTheAppClientToTheEndAndReleasesThePlayer() {
        compose("/emby/Videos/m1/stream.mp4?Static=true")
        // The 30-second limit gives a 3-second clip wide room, since Robolectric's playback runs
        // on its own clock.
        runUntil(30_000) { "ended" in events || error != null }

        assertNull(error)
        assertEquals(trace.toString(), listOf("ready", "progress", "ended"), events.toList())
        // The 3-second clip's duration, and a position at its end.
        assertTrue(lastProgress.contentToString(), lastProgress[1] in 2_900L..3_100L)
        // The last progress tick can fall just short of the end when "ended" arrives, so the test
        // keeps the looper running until the position reaches the duration.
        runUntil(2_000) { lastProgress[0] >= lastProgress[1] }
        assertTrue(lastProgress.contentToString(), lastProgress[0] >= lastProgress[1])
        // Every fetch went through the app's Emby client (its token header).
        assertTrue(requests.isNotEmpty())
        requests.forEach { request ->
            assertEquals("t1", request.getHeader("X-Emby-Token"))
            // Every request, including Range requests, stays on the mp4 path, with the query kept
            // on the recorded path.
            assertTrue(request.path!!.startsWith("/emby/Videos/m1/stream.mp4"))
        }

        // The extractor found the clip's video and audio, though Robolectric decodes neither.
        val played = player!!
        // The track groups come in the order the extractor found them: H.264 video, then AAC
        // audio.
        assertEquals(
            listOf(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC),
            played.currentTracks.groups.map { it.getTrackFormat(0).sampleMimeType },
        )
        // Hiding the pane is what releases the player. The reference kept in played lets the test
        // check the released player's state afterwards.
        showPane.value = false
        runUntil(2_000) { player == null }
        assertNull(player)
        // A released ExoPlayer reports STATE_IDLE.
        assertEquals(Player.STATE_IDLE, played.playbackState)
    }

    @Test
    fun playsTheMatroskaClipWithTheSelectedExternalSubtitle() {
        // The subtitle is served by the same MockWebServer, so its fetch goes through the app
        // client and carries the token.
        val srt = MediaItem.SubtitleConfiguration.Builder(Uri.parse(web.url("/emby/Videos/m1/m1/Subtitles/2/Stream.srt").toString()))
            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
            .setLanguage("chi")
            .build()
        compose("/emby/Videos/m1/stream.mkv", MimeTypes.VIDEO_MATROSKA, listOf(srt), subtitleLanguage = "chi")
        runUntil(30_000) { "ended" in events || error != null }

        assertNull(error)
        assertEquals(trace.toString(), listOf("ready", "progress", "ended"), events.toList())
        // The subtitle was fetched through the app's client and its text track is the one playing.
        assertTrue(requests.any { it.path!!.startsWith("/emby/Videos/m1/m1/Subtitles/2/Stream.srt") && it.getHeader("X-Emby-Token") == "t1" })
        val text = player!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        // The subtitle is configured with language "chi", but the selected text track reports the
        // two-letter form "zh".
        assertEquals(listOf("zh"), text.map { it.getTrackFormat(0).language })
        // The Matroska extractor reads the cues at the file's end and comes back, each by a Range
        // request through the same client.
        val mkv = requests.filter { it.path!!.startsWith("/emby/Videos/m1/stream.mkv") }
        assertTrue(mkv.all { it.getHeader("X-Emby-Token") == "t1" })
        // At least two Range requests are needed: one to jump to the cues near the end and one to
        // come back. The recorded Range values are the failure message.
        assertTrue(mkv.map { it.getHeader("Range") }.toString(), mkv.count { it.getHeader("Range") != null } >= 2)
    }

    @Test
    fun a404IsRetriedBySixRetriesAndThenReachesTheErrorCallback() {
        // "missing" has no entry in files, so every attempt gets a 404 from the dispatcher.
        compose("/emby/Videos/missing/stream.mp4")
        runUntil(30_000) { error != null }

        // The fallback message must carry the HTTP status.
        assertTrue(error.orEmpty(), error.orEmpty().contains("404"))
        // EmbyLoadErrorHandlingPolicy: the first request and six retries 750 ms apart.
        assertEquals(7, requests.size)
        // A failed load must never report an end of playback.
        assertTrue("ended" !in events)
    }

    @Test
    fun hdrCorrectionSetsAndClearsTheLayerPaintOfATextureView() {
        // The TextureView sits inside a FrameLayout, so the correction has to find it under the
        // root it is given.
        val texture = TextureView(app)
        val root = FrameLayout(app).apply { addView(texture) }
        applyHdrSmpte2084And2086Correction(root, true)
        // mLayerPaint is a private field of the view, read by reflection. After enabling, it must
        // hold a Paint with a colour filter.
        assertNotNull(ReflectionHelpers.getField<Paint?>(texture, "mLayerPaint")?.colorFilter)
        applyHdrSmpte2084And2086Correction(root, false)
        // Disabling clears the layer paint entirely rather than only its filter.
        assertNull(ReflectionHelpers.getField<Paint?>(texture, "mLayerPaint"))
    }
}
