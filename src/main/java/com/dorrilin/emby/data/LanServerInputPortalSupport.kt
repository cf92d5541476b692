/*
 * Provides the plumbing for a small HTTP/1.1 portal: writing complete responses, reading a header
 * block and a bounded body from an input stream, parsing query strings, and turning a JSON body
 * into a validated LanServerDraft. The caller reads the header block first so it can pass
 * content-length to parseDraftFromBody, which then reads the body from the same stream. Icon
 * search picks a catalog URL, limited by the seed draft, and loads that catalog while blocking the
 * calling thread. It then maps the matches to response items, with preview URLs built by the
 * caller.
 */
package com.dorrilin.emby.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun respondHttp(
    output: BufferedOutputStream,
    statusCode: Int,
    contentType: String,
    body: String
) {
    // Content-Length must count UTF-8 bytes, not characters; "é" is one character but two bytes.
    val bodyBytes = body.toByteArray(StandardCharsets.UTF_8)
    val statusText = when (statusCode) {
        200 -> "200 OK"
        400 -> "400 Bad Request"
        403 -> "403 Forbidden"
        404 -> "404 Not Found"
        else -> statusCode.toString()
    }
    val headers = buildString {
        append("HTTP/1.1 ").append(statusText).append("\r\n")
        append("Content-Type: ").append(contentType).append("\r\n")
        append("Cache-Control: no-store\r\n")
        append("Connection: close\r\n")
        append("Content-Length: ").append(bodyBytes.size).append("\r\n\r\n")
    }
    // Header text is written one byte per character, and the body follows directly after the blank
    // CRLF line.
    output.write(headers.toByteArray(StandardCharsets.ISO_8859_1))
    output.write(bodyBytes)
    output.flush()
}

fun respondHttpBytes(
    output: BufferedOutputStream,
    statusCode: Int,
    contentType: String,
    body: ByteArray,
    cacheControl: String = "no-store"
) {
    val statusText = when (statusCode) {
        200 -> "200 OK"
        400 -> "400 Bad Request"
        403 -> "403 Forbidden"
        404 -> "404 Not Found"
        else -> statusCode.toString()
    }
    val headers = buildString {
        append("HTTP/1.1 ").append(statusText).append("\r\n")
        append("Content-Type: ").append(contentType).append("\r\n")
        // Callers may pass another Cache-Control value; the default matches the no-store that
        // respondHttp always sends.
        append("Cache-Control: ").append(cacheControl).append("\r\n")
        append("X-Content-Type-Options: nosniff\r\n")
        append("Connection: close\r\n")
        append("Content-Length: ").append(body.size).append("\r\n\r\n")
    }
    output.write(headers.toByteArray(StandardCharsets.ISO_8859_1))
    output.write(body)
    output.flush()
}

/**
 * Splits a request target such as "/api/test?token=x" into its path and raw query ("" when none).
 */
fun splitPathAndQuery(target: String): Pair<String, String> {
    val index = target.indexOf('?')
    // Only the first '?' splits, so "/a?b?c" gives "/a" and "b?c".
    return if (index < 0) target to "" else target.substring(0, index) to target.substring(index + 1)
}

fun parsePortalQuery(raw: String): Map<String, String> {
    if (raw.isBlank()) return emptyMap()
    // Through toMap, a later duplicate key overwrites an earlier one: "a=1&a=2" yields a=2. A
    // token without '=' maps to "".
    return raw.split('&')
        .mapNotNull { token ->
            if (token.isBlank()) return@mapNotNull null
            val separator = token.indexOf('=')
            val rawKey = if (separator >= 0) token.substring(0, separator) else token
            val rawValue = if (separator >= 0) token.substring(separator + 1) else ""
            // Keys and values are decoded before trimming, so "+" becomes a space. A malformed
            // escape such as "%zz" makes URLDecoder throw, and the exception leaves this function.
            val key = urlDecodePortal(rawKey).trim()
            if (key.isBlank()) return@mapNotNull null
            key to urlDecodePortal(rawValue).trim()
        }
        .toMap()
}

fun urlDecodePortal(value: String): String {
    return URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}

fun urlEncodePortal(value: String): String {
    // This is form encoding, so a space becomes "+", which urlDecodePortal turns back into a
    // space.
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}

fun readPortalBody(
    input: BufferedInputStream,
    length: Int
): ByteArray {
    if (length <= 0) return ByteArray(0)
    val buffer = ByteArray(length)
    var offset = 0
    // One read may return fewer bytes than asked for, so reading loops until the buffer is full or
    // the stream ends.
    while (offset < length) {
        val read = input.read(buffer, offset, length - offset)
        if (read <= 0) break
        offset += read
    }
    // When the stream ends early, the result is shorter: a length of 100 with only 60 bytes left
    // returns 60 bytes.
    return if (offset == length) buffer else buffer.copyOf(offset)
}

// Reads byte by byte until the blank line (CRLF CRLF) that ends the HTTP header block.
fun readPortalHeader(
    input: BufferedInputStream,
    maxBytes: Int
): ByteArray? {
    // The buffer is allocated at maxBytes up front. Null means the stream ended, or maxBytes bytes
    // arrived with no terminator.
    val out = ByteArray(maxBytes)
    var idx = 0
    while (idx < out.size) {
        val value = input.read()
        if (value < 0) return null
        out[idx] = value.toByte()
        idx += 1
        if (idx >= 4) {
            val b0 = out[idx - 4].toInt() and 0xFF
            val b1 = out[idx - 3].toInt() and 0xFF
            val b2 = out[idx - 2].toInt() and 0xFF
            val b3 = out[idx - 1].toInt() and 0xFF
            // 13 and 10 are CR and LF, and the returned copy includes the four terminator bytes.
            if (b0 == 13 && b1 == 10 && b2 == 13 && b3 == 10) {
                return out.copyOf(idx)
            }
        }
    }
    return null
}

fun isDraftValid(draft: LanServerDraft): Boolean {
    val scheme = draft.scheme.lowercase()
    if (scheme != "http" && scheme != "https") return false
    if (draft.host.trim().isBlank()) return false
    if (draft.port !in 1..65535) return false
    return true
}

fun parseDraftFromBody(
    json: Json,
    headers: Map<String, String>,
    input: BufferedInputStream
): LanServerDraft? {
    // The lookup key is lowercase, so the header map needs lowercased names. A missing or
    // non-numeric value gives 0, and the empty body then fails to decode. Only the first 32768
    // bytes are read.
    val length = headers["content-length"]
        ?.toIntOrNull()
        ?.coerceAtMost(32 * 1024)
        ?: 0
    val bodyBytes = if (length > 0) readPortalBody(input = input, length = length) else ByteArray(0)
    val bodyText = String(bodyBytes, StandardCharsets.UTF_8).trim()
    // Any decode error yields null instead of an exception.
    val draft = runCatching {
        json.decodeFromString<LanServerDraft>(bodyText)
    }.getOrNull() ?: return null
    val normalizedDraft = normalizeLanServerDraftAddress(draft).copy(
        iconCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(draft.iconCatalogUrl),
        iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(draft.iconKey)
    )
    // Validation runs on the normalized draft, not on the raw JSON values.
    return normalizedDraft.takeIf(::isDraftValid)
}

// The seed draft's catalog URL, when present, locks which catalog a request may search.
fun resolveIconSearchCatalogSelection(
    queryMap: Map<String, String>,
    seedDraft: LanServerDraft?
): IconSearchCatalogSelection {
    val lockedCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(
        seedDraft?.iconCatalogUrl
    )
    val requestedCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(
        queryMap["catalogUrl"]
    )
    // For example, a seed URL A with a requested URL B, or a requested URL with no seed URL, gives
    // catalog_url_locked. With no catalogUrl in the query, the seed's URL is used.
    return when {
        requestedCatalogUrl == null && lockedCatalogUrl == null ->
            IconSearchCatalogSelection(error = "missing_or_invalid_catalog_url")

        requestedCatalogUrl == null ->
            IconSearchCatalogSelection(catalogUrl = lockedCatalogUrl)

        lockedCatalogUrl == null ->
            IconSearchCatalogSelection(error = "catalog_url_locked")

        requestedCatalogUrl != lockedCatalogUrl ->
            IconSearchCatalogSelection(error = "catalog_url_locked")

        else ->
            IconSearchCatalogSelection(catalogUrl = requestedCatalogUrl)
    }
}

fun buildIconSearchResponse(
    queryMap: Map<String, String>,
    seedDraftProvider: () -> LanServerDraft?,
    globalProxyProvider: () -> Socks5ProxyConfig?,
    previewUrlBuilder: (String) -> String
): IconSearchResponse {
    // If the provider throws, this behaves as if there were no seed draft.
    val seedDraft = runCatching { seedDraftProvider() }.getOrNull()
    val catalogSelection = resolveIconSearchCatalogSelection(
        queryMap = queryMap,
        seedDraft = seedDraft
    )
    val catalogUrl = catalogSelection.catalogUrl
        ?: return IconSearchResponse(
            ok = false,
            error = catalogSelection.error ?: "missing_or_invalid_catalog_url"
        )
    val queryText = queryMap["q"]?.trim().orEmpty()
    // "500" becomes 160, "0" becomes 1, and a missing or non-numeric value becomes 72.
    val limit = queryMap["limit"]
        ?.toIntOrNull()
        ?.coerceIn(1, 160)
        ?: 72
    val runtimeProxy = globalProxyProvider()
    // runBlocking holds the calling thread until the catalog has loaded.
    val catalog = runBlocking {
        ServerIconCatalogRepository.loadCatalog(
            catalogUrl = catalogUrl,
            proxyConfig = runtimeProxy
        )
    }
    val results = ServerIconCatalogRepository.searchIcons(
        catalog = catalog,
        query = queryText,
        limit = limit
    ).map { item ->
        IconSearchItem(
            name = item.id,
            previewUrl = item.imageUrl?.let { previewUrlBuilder(it) },
            emoji = item.emoji,
            label = item.label
        )
    }
    return IconSearchResponse(
        ok = true,
        sourceUrl = catalog.sourceUrl.ifBlank { catalogUrl },
        total = catalog.items.size,
        items = results
    )
}
