/*
 * Checks the URL builders against fixed expected strings. It covers server base normalization,
 * item image URLs and subtitle stream URLs, all built on one base that carries a port and an /emby
 * path.
 */
package com.dorrilin.emby.emby

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmbyUrlsTest {

    /**
     * Because the base has both a port and a path, every built URL must keep them ahead of its own
     * segments.
     */
    private val base = "http://media.lan:8096/emby".toHttpUrl()

    @Test
    fun serverBaseUrlIsNormalized() {
        // Going by these cases, a bare host gets the http scheme and an /emby path, an uppercase
        // scheme is lowered, and the trailing slashes of a given path are dropped.
        assertEquals("http://media.lan:8096/emby", EmbyUrl.normalizeServerBaseUrl(" media.lan:8096 ").toString())
        assertEquals("https://media.lan/emby", EmbyUrl.normalizeServerBaseUrl("HTTPS://media.lan/").toString())
        assertEquals("http://media.lan/jf", EmbyUrl.normalizeServerBaseUrl("http://media.lan/jf//").toString())
        // A blank input and a URL without a host both give null rather than a URL.
        assertNull(EmbyUrl.normalizeServerBaseUrl("  "))
        assertNull(EmbyUrl.normalizeServerBaseUrl("http://"))
    }

    @Test
    fun imageUrlsCarryWidthTagAndKey() {
        assertEquals(
            "http://media.lan:8096/emby/Items/i1/Images/Primary?MaxWidth=400&tag=t1&api_key=k",
            EmbyImages.itemPrimary(base, "i1", "t1", maxWidth = 400, apiKey = "k"),
        )
        // A blank tag is treated like a null one and is left out, no api_key is added without a
        // key, and the backdrop index becomes a path segment after Backdrop.
        assertEquals(
            "http://media.lan:8096/emby/Items/i1/Images/Backdrop/2?MaxWidth=1024",
            EmbyImages.itemBackdrop(base, "i1", " ", maxWidth = 1024, index = 2),
        )
        assertEquals(
            "http://media.lan:8096/emby/Items/i1/Images/Thumb?MaxWidth=300&tag=t",
            EmbyImages.itemThumb(base, "i1", "t", maxWidth = 300),
        )
        assertEquals(
            "http://media.lan:8096/emby/Items/i1/Images/Logo?MaxWidth=200",
            EmbyImages.itemLogo(base, "i1", null, maxWidth = 200),
        )
    }

    @Test
    fun subtitleUrlsUseFormatHostOverrideAndKey() {
        assertEquals(
            "http://media.lan:8096/emby/Videos/12/ab/Subtitles/3/Stream.vtt?api_key=k",
            EmbySubtitles.streamVtt(base, itemId = "12", mediaSourceId = "ab", index = 3, apiKey = "k"),
        )
        // The host argument replaces only the host, so the port 8096 and the /emby path still come
        // from base.
        assertEquals(
            "http://127.0.0.1:8096/emby/Videos/12/ab/Subtitles/4/Stream.ass",
            EmbySubtitles.streamAss(base, "127.0.0.1", "12", "ab", 4),
        )
        // A blank format gives the srt extension.
        assertEquals(
            "http://media.lan:8096/emby/Videos/12/ab/Subtitles/5/Stream.srt",
            EmbySubtitles.streamFormat(base, itemId = "12", mediaSourceId = "ab", index = 5, format = " "),
        )
    }
}
