/*
 * Runs a small HTTP server on every interface that a phone browser uses as a remote. A daemon
 * accept loop hands each connection to its own pool thread, which reads the request line, headers
 * and query, checks the token, and dispatches on "METHOD path" to callbacks supplied by the owner.
 * Catalog answers go through a JSON cache keyed by route and the query values the route reads, and
 * posters go through a poster cache. Commands and settings are decoded from a JSON body whose
 * length is capped. The server starts in the constructor and runs until close, which takes effect
 * once and waits briefly for the accept thread.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.diag.AppLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The phone remote: serves [buildLanRemoteControlPortalHtml] and the `/api/…` endpoints its script
 * calls. Every request must carry the token as a `token` query parameter.
 */
internal class LanRemoteControlPortal(
    private val json: Json,
    private val localIp: String,
    private val token: String,
    port: Int,
    private val getState: () -> RemoteConsoleState,
    private val onCommand: (RemoteCommandType, String?, String?, String?) -> Boolean,
    private val getCatalogServers: () -> RemoteCatalogServersResponse,
    private val getCatalogViews: (String?) -> RemoteCatalogViewsResponse,
    private val getCatalogItems: (String?, String?) -> RemoteCatalogItemsResponse,
    private val searchCatalogItems: (String?, String) -> RemoteCatalogItemsResponse,
    private val getCatalogEpisodes: (String?, String) -> RemoteCatalogItemsResponse,
    private val getCatalogSources: (String?, String) -> RemoteCatalogSourcesResponse,
    private val getDanmakuSettings: () -> RemoteDanmakuSettingsResponse,
    private val saveDanmakuSettings: (RemoteDanmakuSettingsRequest) -> RemoteDanmakuSettingsResponse,
    private val getPoster: (String?, String, String?) -> RemotePosterPayload?,
    private val emitDiagnosticError: (String) -> Unit,
    private val emitStateRefreshError: () -> Unit,
) : Closeable {
    /**
     * Cleared only by close. The accept loop and the failure handler read it to tell a shutdown
     * from a real error.
     */
    private val running = AtomicBoolean(true)
    /**
     * Shared by every client thread. It holds encoded JSON bodies keyed by route plus serverId and
     * the one query value that route reads.
     */
    private val catalogCache = RemoteCatalogJsonCache()
    /**
     * Keyed by "serverId|itemId|tag". An absent serverId or tag is written into the key as "null".
     */
    private val posterCache = RemotePosterCache()
    // Daemon threads never keep the JVM alive. The cached pool gives each client its own thread.
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "tvx-remote-portal").apply { isDaemon = true }
    }
    // Port 0 binds any free port; the bound one is then read back from the socket.
    private val socket = ServerSocket(port, 24, InetAddress.getByName("0.0.0.0"))
    val port: Int = socket.localPort
    /**
     * The landing URL carries the real token, so opening it passes the token check in
     * handleClient.
     */
    val landingUrl: String = "http://$localIp:${this.port}/?token=$token"
    /**
     * Submitted last among the initializers, so acceptLoop starts with the socket already bound.
     * The future is kept so close can wait on it.
     */
    private val acceptTask = executor.submit { acceptLoop() }

    init {
        // The token is left out of the logged URL.
        AppLog.i("RemotePortal", "started: http://$localIp:${this.port}/?token=<redacted>")
    }

    override fun close() {
        // compareAndSet lets only the first call through, so a second close does nothing.
        if (!running.compareAndSet(true, false)) return
        // Closing the socket makes a blocked accept throw SocketException. acceptLoop stays quiet
        // about it because running is already false, and then it leaves the loop.
        runCatching { socket.close() }
        // shutdownNow interrupts client threads still handling requests.
        runCatching { executor.shutdownNow() }
        // The socket stays bound until the accept thread leaves accept, so a portal restarted on
        // the same port waits for it.
        runCatching { acceptTask.get(2, TimeUnit.SECONDS) }
        AppLog.i("RemotePortal", "stopped")
    }

    /**
     * Keeps accepting until close. Any error other than one caused by closing is logged and the
     * loop continues, so one failed accept does not stop the portal.
     */
    private fun acceptLoop() {
        while (running.get()) {
            try {
                val client = socket.accept()
                // Each client gets its own pool thread, so a slow client never holds up accept.
                executor.execute { handleClient(client) }
            } catch (t: SocketException) {
                if (running.get()) AppLog.w("RemotePortal", "accept failed: ${t.message}")
            } catch (t: Throwable) {
                AppLog.e("RemotePortal", "accept loop failed", t)
            }
        }
    }

    private fun handleClient(client: Socket) {
        runCatching {
            // use closes the client socket on every path, the early returns included.
            client.use { socket ->
                runCatching { socket.soTimeout = 8_000 }
                val input = BufferedInputStream(socket.getInputStream())
                val output = BufferedOutputStream(socket.getOutputStream())
                // Header reading is capped at 65536 bytes. A null result ends the connection
                // without any response.
                val headerBytes = readPortalHeader(input, 65536) ?: return@use
                // ISO-8859-1 maps each byte to exactly one char, so any header bytes decode
                // without error.
                val lines = headerBytes.toString(Charsets.ISO_8859_1).split("\r\n")
                val firstLine = lines.firstOrNull()?.trim().orEmpty()
                if (firstLine.isBlank()) return@use
                // "GET /api/state?token=abc HTTP/1.1" splits into the method, the target and the
                // version; only the first two are used.
                val tokens = firstLine.split(' ')
                if (tokens.size < 2) {
                    respondHttp(output, 400, "text/plain; charset=utf-8", "Bad Request")
                    return@use
                }

                val method = tokens[0].uppercase(Locale.US)
                val (path, rawQuery) = splitPathAndQuery(tokens[1])
                val query = parsePortalQuery(rawQuery)
                // Header lines run up to the first blank line. Names are lowercased so that a
                // lookup of "content-length" matches any case. Lines with no colon, or with the
                // colon first, are dropped, and a repeated name keeps its last value.
                val headers = lines.drop(1)
                    .takeWhile { it.isNotBlank() }
                    .mapNotNull { raw ->
                        val index = raw.indexOf(':')
                        if (index <= 0) return@mapNotNull null
                        raw.substring(0, index).trim().lowercase(Locale.US) to raw.substring(index + 1).trim()
                    }
                    .toMap()

                // Every route, the landing page included, needs the token from the query string.
                if (query["token"] != token) {
                    respondHttp(output, 403, "text/plain; charset=utf-8", "Forbidden")
                    return@use
                }

                // A blank serverId counts as absent, so "serverId=" and no serverId share both
                // behaviour and cache key.
                val serverId = query["serverId"]?.takeIf { it.isNotBlank() }
                // The query is already split off, so the route matches on method and path alone,
                // for example "GET /api/catalog/items".
                val route = "$method $path"
                when (route) {
                    "GET /" -> respondHttp(output, 200, "text/html; charset=utf-8", buildLanRemoteControlPortalHtml(token))

                    "GET /api/state" -> {
                        // If getState throws, the owner is told and the page gets a plain 500
                        // instead of JSON.
                        val state = runCatching { getState() }.getOrElse {
                            emitStateRefreshError()
                            respondHttp(output, 500, "text/plain; charset=utf-8", "state unavailable")
                            return@use
                        }
                        respondJson(output, 200, RemoteStateResponse.serializer(), RemoteStateResponse(state = state))
                    }

                    "POST /api/command" -> {
                        // Any failure here yields null and a 400 ack. That includes an empty body
                        // from a missing Content-Length and truncated JSON.
                        val request = runCatching {
                            json.decodeFromString(RemoteCommandRequest.serializer(), readJsonBody(headers, input))
                        }.getOrNull()
                        val type = request?.let { RemoteCommandType.fromRaw(it.type) }
                        if (request == null || type == null) {
                            respondJson(output, 400, RemoteCommandAck.serializer(), RemoteCommandAck(false, "invalid command"))
                            return@use
                        }
                        // onCommand's result alone decides between 200 and 400.
                        val accepted = onCommand(type, request.arg, request.arg2, request.arg3)
                        respondJson(output, if (accepted) 200 else 400, RemoteCommandAck.serializer(), RemoteCommandAck(accepted))
                    }

                    "GET /api/catalog/servers" -> respondCatalog(output, route, RemoteCatalogServersResponse.serializer(), { it.ok }) {
                        getCatalogServers()
                    }

                    "GET /api/catalog/views" -> respondCatalog(output, "$route|$serverId", RemoteCatalogViewsResponse.serializer(), { it.ok }) {
                        // With no serverId, the cache key is "GET /api/catalog/views|null".
                        getCatalogViews(serverId)
                    }

                    "GET /api/catalog/items" -> respondCatalog(output, "$route|$serverId|${query["parentId"]}", RemoteCatalogItemsResponse.serializer(), { it.ok }) {
                        // With serverId s1 and parentId p9, the key is "GET
                        // /api/catalog/items|s1|p9".
                        getCatalogItems(serverId, query["parentId"])
                    }

                    "GET /api/catalog/search" -> respondCatalog(output, "$route|$serverId|${query["q"]}", RemoteCatalogItemsResponse.serializer(), { it.ok }) {
                        // A missing q is keyed as "null" but searched as an empty string.
                        searchCatalogItems(serverId, query["q"].orEmpty())
                    }

                    "GET /api/catalog/episodes" -> respondCatalog(output, "$route|$serverId|${query["itemId"]}", RemoteCatalogItemsResponse.serializer(), { it.ok }) {
                        getCatalogEpisodes(serverId, query["itemId"].orEmpty())
                    }

                    "GET /api/catalog/sources" -> respondCatalog(output, "$route|$serverId|${query["itemId"]}", RemoteCatalogSourcesResponse.serializer(), { it.ok }) {
                        getCatalogSources(serverId, query["itemId"].orEmpty())
                    }

                    "GET /api/poster" -> {
                        val itemId = query["itemId"].orEmpty()
                        // A missing or blank itemId is refused before the poster cache is
                        // consulted.
                        if (itemId.isBlank()) {
                            respondHttp(output, 400, "text/plain; charset=utf-8", "missing itemId")
                            return@use
                        }
                        val tag = query["tag"]?.takeIf { it.isNotBlank() }
                        // With serverId s1, itemId 42 and no tag, the key is "s1|42|null".
                        val payload = posterCache.getOrFetch("$serverId|$itemId|$tag") { getPoster(serverId, itemId, tag) }
                        // A null payload and a payload with no bytes both answer 404.
                        if (payload == null || payload.bytes.isEmpty()) {
                            respondHttp(output, 404, "text/plain; charset=utf-8", "Not Found")
                            return@use
                        }
                        // The browser may reuse the poster for 120 seconds, then serve it stale
                        // for up to 600 more while it revalidates.
                        respondHttpBytes(
                            output,
                            200,
                            payload.mimeType,
                            payload.bytes,
                            cacheControl = "public, max-age=120, stale-while-revalidate=600",
                        )
                    }

                    "GET /api/settings/danmaku" -> {
                        // Settings reads skip the cache. ok=false still sends the body, with
                        // status 400.
                        val result = getDanmakuSettings()
                        respondJson(output, if (result.ok) 200 else 400, RemoteDanmakuSettingsResponse.serializer(), result)
                    }

                    "POST /api/settings/danmaku" -> {
                        val request = runCatching {
                            json.decodeFromString(RemoteDanmakuSettingsRequest.serializer(), readJsonBody(headers, input))
                        }.getOrNull()
                        // A rejected save answers 400 with the callback's message and error, which
                        // the page shows.
                        val result = request?.let(saveDanmakuSettings)
                            ?: RemoteDanmakuSettingsResponse(ok = false, error = "invalid request")
                        respondJson(output, if (result.ok) 200 else 400, RemoteDanmakuSettingsResponse.serializer(), result)
                    }

                    else -> respondHttp(output, 404, "text/plain; charset=utf-8", "Not Found")
                }
            }
        }.onFailure { t ->
            if (t is SocketTimeoutException) return@onFailure
            // After close, errors from interrupted client threads are dropped without logging.
            if (!running.get()) return@onFailure
            // A closed client socket is only logged; other failures are also reported to the
            // owner.
            if (t is SocketException) {
                AppLog.w("RemotePortal", "client socket closed: ${t.message}")
            } else {
                AppLog.w("RemotePortal", "client handling failed: ${t.message}")
                emitDiagnosticError("遥控请求处理失败: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    // Catalog answers always go out as 200; the page reads ok and error from the body. A failed
    // answer is thrown past the cache, so it is never stored and the cache serves a stale good
    // body instead while it still holds one.
    private fun <T> respondCatalog(
        output: BufferedOutputStream,
        key: String,
        serializer: KSerializer<T>,
        isOk: (T) -> Boolean,
        fetch: () -> T,
    ) {
        // If fetch returns ok=false, its encoded text is thrown, caught just below and sent with
        // status 200. The cache keeps whatever it held for the key.
        val body = try {
            catalogCache.getOrBuild(key) {
                val result = fetch()
                val text = json.encodeToString(serializer, result)
                if (!isOk(result)) throw CatalogFailure(text)
                text
            }
        } catch (failure: CatalogFailure) {
            failure.body
        }
        respondHttp(output, 200, "application/json; charset=utf-8", body)
    }

    /**
     * Carries the encoded failure body out of the cache's build lambda.
     */
    private class CatalogFailure(val body: String) : RuntimeException()

    /**
     * Encodes the value with the given serializer and sends it with the JSON content type.
     */
    private fun <T> respondJson(output: BufferedOutputStream, statusCode: Int, serializer: KSerializer<T>, value: T) {
        respondHttp(output, statusCode, "application/json; charset=utf-8", json.encodeToString(serializer, value))
    }

    /**
     * With Content-Length 50000, only 32768 bytes are read. The cut-off JSON then fails to decode,
     * and the caller answers 400.
     */
    private fun readJsonBody(headers: Map<String, String>, input: BufferedInputStream): String {
        // A missing or non-numeric length reads no body; larger bodies are cut at 32 KiB.
        val length = headers["content-length"]?.toIntOrNull()?.coerceAtMost(32 * 1024) ?: 0
        // The body is decoded as UTF-8 and trimmed of surrounding whitespace before JSON decoding.
        return String(readPortalBody(input, length), Charsets.UTF_8).trim()
    }
}
