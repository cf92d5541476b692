/*
 * Runs a small HTTP server on the local network so a phone browser can fill in, test and save a
 * server draft for this device. The constructor binds the socket and starts the accept loop on a
 * daemon thread pool. Each accepted connection runs on its own pool thread, which reads one
 * request header, checks the query-string token, then dispatches on method and path. GET routes
 * serve the pairing page, icon search and icon previews. POST routes parse a draft from the body
 * and hand it to the supplied callbacks. Progress text is published through a StateFlow, and close
 * stops the loop, clears preview ids and shuts the pool down.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.diag.AppLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * onDraftTest and onDraftSave are optional: when null, the matching route answers with a
 * "_not_supported" result instead of failing. onDraftReceived is always required.
 */
class LanServerInputPortal(
    private val json: Json,
    private val localIp: String,
    private val seedDraftProvider: () -> LanServerDraft? = { null },
    private val globalProxyProvider: () -> Socks5ProxyConfig? = { null },
    private val onDraftTest: ((LanServerDraft) -> DraftActionResult)? = null,
    private val onDraftSave: ((LanServerDraft) -> DraftActionResult)? = null,
    private val onDraftReceived: (LanServerDraft) -> Unit,
) : Closeable {
    // Serialized as the JSON body of the test and save routes; ok also chooses between HTTP 200
    // and 400.
    @Serializable
    data class DraftActionResult(
        val ok: Boolean,
        val message: String,
    )

    // Gates the accept loop, makes close run once, and suppresses error logging once shutdown has
    // begun.
    private val running = AtomicBoolean(true)
    private val iconPreviewRegistry = LanIconPreviewRegistry()
    // A cached pool adds a thread for each concurrent client, plus one for the accept loop. The
    // threads are daemon threads, so they do not keep the process alive.
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "tvx-lan-portal").apply { isDaemon = true }
    }
    // Every request must carry this value as its token query parameter, or it gets 403.
    private val token = randomToken()
    // Port 0 lets the system pick a free port, with a backlog of 24, on all IPv4 interfaces.
    // Binding happens during construction, so a bind failure makes the constructor throw.
    private val socket = ServerSocket(0, 24, InetAddress.getByName("0.0.0.0"))
    val port: Int = socket.localPort
    // Carries the real token; the startup log line below prints the same URL with the token
    // redacted.
    val landingUrl: String = "http://$localIp:$port/pair?token=$token"
    private val _status = MutableStateFlow("等待手机连接")
    val status: StateFlow<String> = _status

    // Runs after the properties above are initialized, because it is declared after them.
    // acceptLoop needs socket, so this block must stay below that declaration.
    init {
        executor.execute { acceptLoop() }
        AppLog.i("LanPortal", "started: http://$localIp:$port/pair?token=<redacted>")
    }

    override fun close() {
        // The second and later calls return here, so cleanup happens only once.
        if (!running.compareAndSet(true, false)) return
        iconPreviewRegistry.clear()
        // Closing the socket unblocks accept() with a SocketException. The loop then sees running
        // as false, skips the log line and exits.
        runCatching { socket.close() }
        runCatching { executor.shutdownNow() }
        AppLog.i("LanPortal", "stopped")
    }

    // Blocks in accept() and hands each connection to the pool, so one slow client never stalls
    // the others.
    private fun acceptLoop() {
        while (running.get()) {
            try {
                val client = socket.accept()
                executor.execute { handleClient(client) }
            } catch (t: SocketException) {
                if (running.get()) AppLog.w("LanPortal", "accept failed: ${t.message}")
            } catch (t: Throwable) {
                // Other errors are logged, but the loop keeps accepting while running is true.
                AppLog.e("LanPortal", "accept loop failed", t)
            }
        }
    }

    private fun handleClient(client: Socket) {
        runCatching {
            client.use { socket ->
                runCatching { socket.soTimeout = 8_000 }
                val input = BufferedInputStream(socket.getInputStream())
                val output = BufferedOutputStream(socket.getOutputStream())
                // Caps the header at 65536 bytes. A null result closes the connection without any
                // response.
                val headerBytes = readPortalHeader(input, 65536) ?: return@use
                // ISO_8859_1 maps each byte to exactly one char, so decoding header bytes cannot
                // fail.
                val headerText = headerBytes.toString(Charsets.ISO_8859_1)
                val lines = headerText.split("\r\n")
                val firstLine = lines.firstOrNull()?.trim().orEmpty()
                if (firstLine.isBlank()) return@use

                // "GET /pair?token=ab12 HTTP/1.1" splits into three tokens, method "GET" and
                // target "/pair?token=ab12". A line with fewer than two tokens gets 400.
                val tokens = firstLine.split(' ')
                if (tokens.size < 2) {
                    respondHttp(output, 400, "text/plain; charset=utf-8", "Bad Request")
                    return@use
                }

                val method = tokens[0].uppercase(Locale.US)
                val (path, rawQuery) = splitPathAndQuery(tokens[1])
                val query = parsePortalQuery(rawQuery)
                val givenToken = query["token"]
                // Header lines up to the first blank line, keyed by lower-case name.
                val headers = lines.drop(1)
                    .takeWhile { it.isNotBlank() }
                    .mapNotNull { raw ->
                        val index = raw.indexOf(':')
                        // Skips lines with no colon or an empty name. For a repeated header name,
                        // toMap keeps the last value.
                        if (index <= 0) return@mapNotNull null
                        raw.substring(0, index).trim().lowercase(Locale.US) to raw.substring(index + 1).trim()
                    }
                    .toMap()

                // Checked before any routing, so a missing token (null) or a wrong one gets 403,
                // even for unknown paths.
                if (givenToken != token) {
                    respondHttp(output, 403, "text/plain; charset=utf-8", "Forbidden")
                    return@use
                }

                if (method == "GET" && (path == "/" || path == "/pair")) {
                    _status.value = "手机已连接"
                    respondHttp(output, 200, "text/html; charset=utf-8", buildLanServerInputPortalPage(token, currentSeedDraft()))
                    return@use
                }

                if (method == "GET" && path == "/api/icon/search") {
                    // Any exception from the search becomes an ok=false response, which is sent
                    // with status 400.
                    val searchResult = runCatching {
                        buildIconSearchResponse(query, this::currentSeedDraft, globalProxyProvider, this::buildIconPreviewUrl)
                    }.getOrElse { err ->
                        IconSearchResponse(ok = false, error = err.message ?: "search_failed")
                    }
                    respondHttp(
                        output,
                        if (searchResult.ok) 200 else 400,
                        "application/json; charset=utf-8",
                        json.encodeToString(IconSearchResponse.serializer(), searchResult),
                    )
                    return@use
                }

                if (method == "GET" && path == "/api/icon/image") {
                    // The phone only sends an id that buildIconPreviewUrl registered. Only URLs
                    // held in iconPreviewRegistry are fetched, and an unknown id gets 404.
                    val previewId = query["id"]?.trim().orEmpty()
                    if (previewId.isBlank()) {
                        respondHttp(output, 400, "text/plain; charset=utf-8", "missing id")
                        return@use
                    }
                    val remoteUrl = iconPreviewRegistry.resolve(previewId)
                    if (remoteUrl.isNullOrBlank()) {
                        respondHttp(output, 404, "text/plain; charset=utf-8", "Not Found")
                        return@use
                    }
                    // runBlocking holds this worker thread until the fetch finishes, and the
                    // download is limited to ICON_PREVIEW_MAX_BYTES.
                    val payload = runBlocking {
                        ServerIconCatalogRepository.fetchBinary(remoteUrl, globalProxyProvider(), ICON_PREVIEW_MAX_BYTES)
                    }
                    if (payload == null || payload.bytes.isEmpty()) {
                        respondHttp(output, 404, "text/plain; charset=utf-8", "Not Found")
                        return@use
                    }
                    respondHttpBytes(
                        output,
                        200,
                        payload.mimeType,
                        payload.bytes,
                        cacheControl = "public, max-age=120, stale-while-revalidate=600",
                    )
                    return@use
                }

                if (method == "POST" && path == "/api/submit") {
                    // A null draft means the body could not be turned into a draft, and gets a
                    // fixed 400 JSON reply.
                    val draft = parseDraftFromBody(json, headers, input)
                    if (draft == null) {
                        respondHttp(output, 400, "application/json; charset=utf-8", "{\"ok\":false,\"message\":\"invalid draft\"}")
                        return@use
                    }
                    // Exceptions from the callback are ignored, so the phone still receives
                    // ok:true.
                    runCatching { onDraftReceived(draft) }
                    _status.value = "配置已回填"
                    respondHttp(output, 200, "application/json; charset=utf-8", "{\"ok\":true}")
                    return@use
                }

                if (method == "POST" && path == "/api/test") {
                    val draft = parseDraftFromBody(json, headers, input)
                    if (draft == null) {
                        respondHttp(output, 400, "application/json; charset=utf-8", "{\"ok\":false,\"message\":\"invalid draft\"}")
                        return@use
                    }
                    // No callback gives "test_not_supported". A thrown exception gives its
                    // message, or "test_failed" when the message is null.
                    val result = onDraftTest?.let { runCatching { it(draft) }.getOrElse { err -> DraftActionResult(false, err.message ?: "test_failed") } }
                        ?: DraftActionResult(false, "test_not_supported")
                    respondHttp(
                        output,
                        if (result.ok) 200 else 400,
                        "application/json; charset=utf-8",
                        json.encodeToString(DraftActionResult.serializer(), result),
                    )
                    return@use
                }

                if (method == "POST" && path == "/api/save") {
                    val draft = parseDraftFromBody(json, headers, input)
                    if (draft == null) {
                        respondHttp(output, 400, "application/json; charset=utf-8", "{\"ok\":false,\"message\":\"invalid draft\"}")
                        return@use
                    }
                    val result = onDraftSave?.let { runCatching { it(draft) }.getOrElse { err -> DraftActionResult(false, err.message ?: "save_failed") } }
                        ?: DraftActionResult(false, "save_not_supported")
                    // Only a successful save forwards the draft and changes the status. A failed
                    // save leaves both untouched.
                    if (result.ok) {
                        runCatching { onDraftReceived(draft) }
                        _status.value = "控制台已保存"
                    }
                    respondHttp(
                        output,
                        if (result.ok) 200 else 400,
                        "application/json; charset=utf-8",
                        json.encodeToString(DraftActionResult.serializer(), result),
                    )
                    return@use
                }

                // Any method and path pair not matched above, with a valid token, ends here.
                respondHttp(output, 404, "text/plain; charset=utf-8", "Not Found")
            }
        }.onFailure { t ->
            if (t is SocketTimeoutException) return@onFailure
            // Errors raised after close began are expected from the shut sockets, so they are not
            // logged.
            if (!running.get()) return@onFailure
            if (t is SocketException) {
                AppLog.w("LanPortal", "client socket closed: ${t.message}")
            } else {
                AppLog.w("LanPortal", "client handling failed: ${t.message}")
            }
        }
    }

    private fun currentSeedDraft(): LanServerDraft? {
        // An exception from the provider is treated the same as having no seed draft.
        return runCatching { seedDraftProvider() }.getOrNull()
    }

    private fun buildIconPreviewUrl(remoteUrl: String): String {
        // Registers the remote URL and returns a relative portal URL carrying the URL-encoded
        // token and id. That URL is served by the /api/icon/image route.
        val previewId = iconPreviewRegistry.register(remoteUrl)
        return "/api/icon/image?token=${urlEncodePortal(token)}&id=${urlEncodePortal(previewId)}"
    }

    companion object {
        /**
         * 2_097_152 = 2 × 1024 × 1024 bytes, a 2 MiB cap on each icon preview download.
         */
        private const val ICON_PREVIEW_MAX_BYTES = 2_097_152L

        /**
         * Returns the first usable IPv4 address in interface enumeration order, or null when none
         * qualifies or enumeration throws.
         */
        fun detectLanIpv4(): String? {
            return runCatching {
                // A null interface list returns null from detectLanIpv4 itself, because
                // runCatching is inline.
                for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces() ?: return null)) {
                    if (!networkInterface.isUp || networkInterface.isLoopback || networkInterface.isVirtual) continue
                    for (address in Collections.list(networkInterface.inetAddresses)) {
                        if (address !is Inet4Address) continue
                        val ip = address.hostAddress.orEmpty()
                        // Skips loopback, link-local 169.254.x.x and 0.x addresses, which a phone
                        // on the LAN cannot reach.
                        if (ip.isBlank() || ip == "127.0.0.1" || ip.startsWith("169.254.") || ip.startsWith("0.")) continue
                        return@runCatching ip
                    }
                }
                null
            }.getOrNull()
        }

        private fun randomToken(): String {
            val bytes = ByteArray(8)
            SecureRandom().nextBytes(bytes)
            // Formatter renders each byte as unsigned, so -1 becomes "ff". The result is always 16
            // lowercase hex characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
