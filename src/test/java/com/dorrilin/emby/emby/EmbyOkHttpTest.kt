/*
 * Checks how EmbyOkHttp.create wires a server's override IP, HTTP cache and SOCKS5 proxy into the
 * OkHttp client. Requests go to the unresolvable name emby.invalid on the mock server's port, so a
 * 200 reply shows the override IP was used while the Host header still keeps the original name.
 * Where no override should be applied, the client is expected to keep Dns.SYSTEM.
 */
package com.dorrilin.emby.emby

import com.dorrilin.emby.data.Socks5ProxyConfig
import com.dorrilin.emby.data.StoredServer
import java.io.File
import java.net.Proxy
import java.nio.file.Files
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmbyOkHttpTest {

    private val web = MockWebServer().apply { start() }
    private val cacheDir: File = Files.createTempDirectory("emby-okhttp").toFile()
    /**
     * A SOCKS5 endpoint that no test dials. The proxied case swaps the proxy out before it sends
     * anything.
     */
    private val proxy = Socks5ProxyConfig(host = "127.0.0.1", port = 1080)

    @After
    fun tearDown() {
        web.shutdown()
        cacheDir.deleteRecursively()
    }

    /**
     * Every client gets device id dev-1, no session, a 4096-byte cache in the temp folder and the
     * given proxy.
     */
    private fun create(baseUrl: String, overrideIp: String?, socks5Proxy: Socks5ProxyConfig?): OkHttpClient =
        EmbyOkHttp.create(StoredServer(baseUrl = baseUrl, overrideIp = overrideIp), "dev-1", null, cacheDir, 4096L, socks5Proxy)

    /** Calls the server by its name and returns the Host header the stand-in saw. */
    private fun hostSeenBy(client: OkHttpClient): String? {
        web.enqueue(MockResponse().setBody("{}"))
        // Names under .invalid are reserved and never resolve, so a successful call means the
        // address came from the override.
        client.newCall(Request.Builder().url("http://emby.invalid:${web.port}/emby/System/Info/Public").build())
            .execute().use { assertEquals(200, it.code) }
        return web.takeRequest().getHeader("Host")
    }

    @Test
    fun withoutProxyTheOverrideIpIsAppliedThroughDns() {
        // Spaces around the override IP are tolerated.
        val client = create("http://emby.invalid:${web.port}", " 127.0.0.1 ", null)
        assertEquals("emby.invalid:${web.port}", hostSeenBy(client))
        assertEquals(cacheDir, client.cache?.directory)
        assertEquals(4096L, client.cache?.maxSize())
        // A null proxy and an explicit NO_PROXY both count as a direct connection.
        assertEquals(Proxy.NO_PROXY.type(), (client.proxy ?: Proxy.NO_PROXY).type())
    }

    @Test
    fun plainHttpThroughProxyRewritesTheHostToTheOverrideIp() {
        val client = create("http://emby.invalid:${web.port}", "127.0.0.1", proxy)
        assertEquals(proxy.proxy, client.proxy)
        // With a proxy the system DNS stays in place, so for plain HTTP the override has to come
        // from rewriting the request.
        assertSame(Dns.SYSTEM, client.dns)
        // The SOCKS hop is swapped for a direct one, so the rewrite itself reaches the stand-in.
        val direct = client.newBuilder().proxy(Proxy.NO_PROXY).build()
        assertEquals("emby.invalid:${web.port}", hostSeenBy(direct))
    }

    @Test
    fun overrideIsLeftAloneForHttpsThroughProxyIpOriginsAndBlankValues() {
        for ((baseUrl, socks) in listOf(
            "https://emby.invalid" to proxy,
            "http://127.0.0.1:8096" to null,
        )) {
            val client = create(baseUrl, "127.0.0.1", socks)
            assertSame(Dns.SYSTEM, client.dns)
            // An https origin behind a proxy and an origin that is already an IP both keep system
            // DNS and exactly one interceptor.
            assertEquals(1, client.interceptors.size)
        }
        // A blank override IP is treated as no override.
        assertSame(Dns.SYSTEM, create("http://emby.invalid", "  ", null).dns)
    }
}
