/*
 * Tests the pure functions behind the player screen: building stream URLs, routing subtitles by
 * codec, source and engine, choosing default tracks, converting positions to ticks, laying out
 * danmaku, mapping remote keys and finding the active subtitle cue. The fixtures are one mkv
 * source with h264 video, aac audio, an external srt track and an embedded ass track. They play
 * through a payload with a loopback base URL, item e1, api key t1 and an SDR render policy. No
 * server or device state is involved.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.danmaku.DanmakuComment
import com.dorrilin.emby.data.DanmakuDisplaySettings
import com.dorrilin.emby.emby.MediaSourceInfo
import com.dorrilin.emby.emby.MediaStream
import com.dorrilin.emby.emby.PlayMethod
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine
import androidx.compose.ui.input.key.Key
import io.github.peerless2012.ass.media.type.AssRenderType
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the player screen's jobs rest on: track routing, subtitle plan, resume ticks, danmaku plan. */
class PlayerRulesTest {

    /**
     * The item id and api key reappear in the URLs the assertions match, as /Videos/e1 and
     * api_key=t1.
     */
    private val payload = PlaybackPayload(
        baseUrl = "http://127.0.0.1:8096/emby".toHttpUrl(),
        overrideIp = null,
        itemId = "e1",
        apiKey = "t1",
        deviceId = "d1",
        playSessionId = "p1",
    )
    private val video = MediaStream(type = "Video", index = 0, codec = "h264")
    private val aac = MediaStream(type = "Audio", index = 1, codec = "aac", language = "eng", isDefault = true)
    /**
     * The only stream marked external; the ass track is embedded.
     */
    private val srt = MediaStream(type = "Subtitle", index = 2, codec = "srt", language = "chi", isExternal = true)
    private val ass = MediaStream(type = "Subtitle", index = 3, codec = "ass", language = "chi")
    private val source = MediaSourceInfo(id = "m1", container = "mkv", mediaStreams = listOf(video, aac, srt, ass))
    private val sdr = VideoRenderPolicy(
        SourceDynamicRange.SDR, DisplayHdrSupport(false, false, false, true), false, false, false, false, false,
    )

    /**
     * Only the audio choice, the subtitle choice and the mp4 fallback flag vary; both subtitle
     * tracks and the aac track are always offered.
     */
    private fun streamPlan(audio: Int?, subtitle: Int?, mp4Fallback: Boolean = false) = buildPlayerStreamPlan(
        payload, source, listOf(srt, ass), listOf(aac), audio, subtitle, "aac", sdr,
        exoUseMp4Fallback = mp4Fallback, exoAudioPreferSoftware = false, legacyHdrPipelineDevice = false,
    )

    @Test
    fun theStreamPlanCarriesTheChosenAudioAndFallsBackToMp4OnlyWhenAllowed() {
        val plan = streamPlan(audio = 1, subtitle = null)
        // The URL itself is the failure message.
        assertTrue(plan.exoUrl, "AudioStreamIndex=1" in plan.exoUrl && "/Videos/e1/stream.mkv" in plan.exoUrl)
        // An embedded ASS track keeps the source out of the mp4 remux.
        assertFalse(plan.exoCanFallbackToMp4)
        // VLC always carries the key; the ExoPlayer URL goes through the client's header instead.
        assertTrue("api_key=t1" in plan.vlcUrl)
        assertFalse("api_key" in plan.exoUrl)
        // A track index the source does not have is dropped.
        assertFalse("AudioStreamIndex" in streamPlan(audio = 9, subtitle = null).exoUrl)
    }

    @Test
    fun theSubtitlePlanRoutesExternalTextAndAssBySourceAndEngine() {
        // Index 2 picks the external srt, with the ExoPlayer engine.
        val external = buildPlayerSubtitleRoutingPlan(payload, source, listOf(srt, ass), 2, null, PlayerEngine.EXO, AssRenderType.LEGACY)
        assertEquals(srt, external.selectedStream)
        // The URL is built from item e1, source m1 and stream index 2.
        assertTrue(external.selectedSubtitleUrlSrt!!.endsWith("/Videos/e1/m1/Subtitles/2/Stream.srt"))
        assertTrue(external.vlcSubtitleUrl!!.contains("api_key=t1"))
        assertFalse(external.isAss)

        // Index 3 is the embedded ass, played with VLC.
        val embeddedAss = buildPlayerSubtitleRoutingPlan(payload, source, listOf(srt, ass), 3, null, PlayerEngine.VLC, AssRenderType.LEGACY)
        assertTrue(embeddedAss.isAss && embeddedAss.isEmbeddedAss && !embeddedAss.isExternalAss)
        assertTrue(embeddedAss.selectedSubtitleUrlAss!!.contains("/Subtitles/3/Stream.ass"))
        // Embedded subtitles have no side-loaded file for VLC.
        assertNull(embeddedAss.vlcSubtitleUrl)

        // A null subtitle index turns subtitles off and leaves no spec for ExoPlayer.
        val off = buildPlayerSubtitleRoutingPlan(payload, source, listOf(srt, ass), null, null, PlayerEngine.EXO, AssRenderType.LEGACY)
        assertNull(off.selectedStream)
        assertTrue(off.exoSubtitleSpecs.isEmpty())
    }

    @Test
    fun defaultTracksFollowTheLanguageThenForcedThenDefault() {
        // Both tracks are in chi; srt, which is first in the list and has the lower index, is
        // chosen.
        assertEquals(2, chooseDefaultSubtitleTrack(listOf(srt, ass), "chi")!!.index)
        // The choice carries a reason string saying which rule picked it.
        assertEquals("preferred-language", chooseDefaultSubtitleTrack(listOf(srt, ass), "chi")!!.reason)
        // No preferred language and no forced or default track: subtitles stay off.
        assertNull(chooseDefaultSubtitleTrack(listOf(srt, ass), null))
        // Without the legacy-safe preference no audio decision is made.
        assertNull(chooseDefaultAudioTrack(listOf(aac), preferLegacySafeAudio = false))
    }

    @Test
    fun reportedPositionsAreTicksOfTheReportedPositionNotAPendingSeek() {
        val playing = PlayerTransportSnapshot(engine = PlayerEngine.EXO, exoPositionMs = 1_500L, exoDurationMs = 3_000L)
        // 1 500 ms at 10 000 ticks per millisecond gives 15 000 000 ticks.
        assertEquals(15_000_000L, playing.positionTicks())
        // An ExoPlayer snapshot reports DirectStream.
        assertEquals(PlayMethod.DirectStream, playing.playMethod())
        // The progress info built from the snapshot carries the same ticks.
        val info = playing.toPlaybackProgressInfo("e1", "m1", "p1", ProgressEvent.TimeUpdate, 1, null)
        assertEquals(15_000_000L, info.positionTicks)
    }

    @Test
    fun theDanmakuPlanKeepsEachKindToItsLanesAndDropsBlockedKinds() {
        // Modes 1, 5 and 4, all at 1 000 ms, are shown by the assertions to land in the scroll,
        // top and bottom lists respectively.
        val comments = listOf(
            DanmakuComment(id = 1, positionMs = 1_000, mode = 1, colorRgb = 0xFFFFFF, text = "滚动"),
            DanmakuComment(id = 2, positionMs = 1_000, mode = 5, colorRgb = 0xFFFFFF, text = "顶部"),
            DanmakuComment(id = 3, positionMs = 1_000, mode = 4, colorRgb = 0xFFFFFF, text = "底部"),
        )
        // A 1920×1080 area with the default display settings.
        val plan = buildDanmakuRenderPlan(comments, 1920, 1080, DanmakuDisplaySettings(), 0, 0)
        assertEquals(listOf(1L), plan.scrollEntries.map { it.comment.id })
        assertEquals(listOf(2L), plan.topEntries.map { it.comment.id })
        assertEquals(listOf(3L), plan.bottomEntries.map { it.comment.id })
        // Every scroll entry's lane index stays below the lane count that the plan computed.
        assertTrue(plan.scrollEntries.all { it.laneIndex < plan.scrollLaneCount })

        // Blocking top and bottom empties both of those lists.
        val blocked = buildDanmakuRenderPlan(comments, 1920, 1080, DanmakuDisplaySettings(blockTop = true, blockBottom = true), 0, 0)
        assertTrue(blocked.topEntries.isEmpty() && blocked.bottomEntries.isEmpty())
    }

    @Test
    fun withTheControlsHiddenOnlyPlayPauseAndOkTogglePlayback() {
        // All five flags are false, which this test treats as the controls being hidden.
        fun intent(key: Key) = resolvePlayerRootIntent(key, false, false, false, false, false)
        // Play/pause and the centre key both reveal the controls and toggle playback.
        assertEquals(PlayerRootIntent.REVEAL_AND_TOGGLE_PLAYBACK, intent(Key.MediaPlayPause))
        assertEquals(PlayerRootIntent.REVEAL_AND_TOGGLE_PLAYBACK, intent(Key.DirectionCenter))
        // The play key never pauses, as the pause key never plays.
        assertEquals(PlayerRootIntent.REVEAL_AND_FOCUS_PRIMARY_CONTROL, intent(Key.MediaPlay))
    }

    @Test
    fun aLongCueStaysShownAfterALaterShortCueHasEnded() {
        // A long cue from 0 to 10 000 ms and a short one from 1 000 to 2 000 ms.
        val cues = listOf(SubtitleCue(0, 10_000, "长"), SubtitleCue(1_000, 2_000, "短"))
        // At 5 000 ms the short cue has ended, and the long one still covers the time.
        assertEquals("长", activeSubtitleTextAt(cues, 5_000))
        // The end time is exclusive: at exactly 10 000 ms nothing is shown.
        assertNull(activeSubtitleTextAt(cues, 10_000))
    }
}
