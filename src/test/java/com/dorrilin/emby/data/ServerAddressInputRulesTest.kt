/*
 * Table test for parseServerAddressInput: each row passes raw address text plus fallback scheme,
 * port and path fields, then compares the parsed result as one scheme|host|port|path string.
 */
package com.dorrilin.emby.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerAddressInputRulesTest {

    /**
     * Joins the four parsed fields with | so that each case compares as a single string. The
     * default arguments play the part of the other form fields' current values.
     */
    private fun parse(raw: String, scheme: String = "http", port: String = "8096", path: String = "/emby") =
        parseServerAddressInput(raw, scheme, port, path).let { "${it.scheme}|${it.host}|${it.port}|${it.path}" }

    @Test
    fun addressTextFillsSchemeHostPortAndPath() {
        val cases = listOf(
            parse("https://media.local") to "https|media.local|443|/emby",
            parse("https://media.local", port = "9000") to "https|media.local|9000|/emby",
            parse("media.local:8097/jf/") to "http|media.local|8097|/jf",
            parse("127.0.0.1", port = "") to "http|127.0.0.1|8096|/emby",
            parse("media.local", port = "0") to "http|media.local|80|/emby",
            parse("https://127.0.0.1") to "https|127.0.0.1|8920|/emby",
            parse("[::1]:8920/emby", scheme = "https") to "https|::1|8920|/emby",
            parse("::1") to "http|::1|8096|/emby",
            parse("  ", scheme = "https", port = "x") to "https||8920|/emby",
        )
        cases.forEach { (actual, expected) -> assertEquals(expected, actual) }
    }
}
