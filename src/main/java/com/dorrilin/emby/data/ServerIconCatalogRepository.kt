/*
 * Downloads a JSON icon catalog over HTTP, optionally through a SOCKS5 proxy, parses several loose
 * catalog layouts into ServerIconItem lists, and answers key lookups and ranked searches against
 * them. loadCatalog holds one cached catalog keyed by normalized URL and proxy fingerprint for ten
 * minutes; on a failed fetch it reuses the last catalog for the same key, or the empty catalog.
 * Parsing runs from parseCatalogPayload through extractEntries to parseIconEntry, which turns
 * primitives and objects into items with normalized search tokens. resolveIcon and searchIcons
 * only read those items, while fetchBinary downloads image bytes with a MIME check and a size cap,
 * sharing per-fingerprint OkHttp clients.
 */
package com.dorrilin.emby.data

import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.Socks5ProxyAuthenticator
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerIconCatalogRepository {
    private const val TAG = "ServerIconCatalog"
    /**
     * Ten minutes, which is 600,000 ms.
     */
    private const val CATALOG_CACHE_MS = 10 * 60 * 1000L

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Clients keyed by proxy fingerprint, with the empty string for direct connections, so each
     * proxy setup reuses one client and its connection pool.
     */
    private val httpClients = ConcurrentHashMap<String, OkHttpClient>()

    @Volatile
    private var cache: CachedCatalog? = null

    private data class CatalogCacheKey(
        val url: String,
        val proxyFingerprint: String,
    )

    private data class CachedCatalog(
        val key: CatalogCacheKey,
        val loadedAtMs: Long,
        val catalog: ServerIconCatalog,
    )

    /**
     * order keeps the item's catalog index so equal scores and id lengths sort stably.
     */
    private data class ScoredIcon(
        val item: ServerIconItem,
        val score: Int,
        val order: Int,
    )

    /**
     * fallbackId carries the object key when the catalog is a map of id to icon.
     */
    private data class RawEntry(
        val element: JsonElement,
        val fallbackId: String?,
    )

    suspend fun loadCatalog(
        catalogUrl: String?,
        proxyConfig: Socks5ProxyConfig? = null,
    ): ServerIconCatalog = withContext(Dispatchers.IO) {
        /**
         * A URL that is blank or not http/https yields the empty catalog before the cache is
         * consulted. The normalized form is used in the key so that equivalent spellings share one
         * cache entry.
         */
        val normalizedUrl = normalizeCatalogUrlOrNull(catalogUrl) ?: return@withContext ServerIconCatalog.Empty
        val key = CatalogCacheKey(
            url = normalizedUrl,
            proxyFingerprint = proxyConfig?.fingerprint().orEmpty(),
        )
        /**
         * now is taken before the fetch, so the ten-minute window counts from the start of the
         * request.
         */
        val now = System.currentTimeMillis()
        cache?.let { cached ->
            if (cached.key == key && now - cached.loadedAtMs < CATALOG_CACHE_MS) {
                return@withContext cached.catalog
            }
        }
        /**
         * Whatever is chosen here, including a stale or empty fallback, is stored with a fresh
         * timestamp, so a failed fetch is not retried until the window expires.
         */
        val loaded = fetchCatalog(normalizedUrl, proxyConfig)
            ?: cache?.takeIf { it.key == key }?.catalog
            ?: ServerIconCatalog.Empty
        cache = CachedCatalog(
            key = key,
            loadedAtMs = now,
            catalog = loaded,
        )
        loaded
    }

    /**
     * URL-like keys return null because normalizeIconKeyOrUrl rejects them; token matching runs
     * before the looser id matching.
     */
    fun resolveIcon(iconKey: String?, catalog: ServerIconCatalog): ResolvedServerIcon? {
        val normalized = normalizeIconKeyOrUrl(iconKey) ?: return null
        if (catalog.items.isEmpty()) return null

        // For "Plex Media", token is "plexmedia" and plain is "plex media".
        val token = normalizeToken(normalized)
        val plain = normalized.lowercase(Locale.US)
        // A key of only punctuation, such as "--", gives a blank token but non-blank plain, so
        // only the id pass below runs.
        if (token.isBlank() && plain.isBlank()) return null

        if (token.isNotBlank()) {
            catalog.items.firstOrNull { item ->
                item.searchTokens.contains(token)
            }?.let { matched -> return matched.toResolved() }
        }

        // Substring checks go both ways: id "plex" matches key "plexserver". The first item in
        // catalog order wins, so a short early id can capture many keys.
        catalog.items.firstOrNull { item ->
            val id = item.id.lowercase(Locale.US)
            id == plain || id.contains(plain) || plain.contains(id)
        }?.let { matched -> return matched.toResolved() }

        return null
    }

    fun searchIcons(
        catalog: ServerIconCatalog,
        query: String?,
        limit: Int = 80,
    ): List<ServerIconItem> {
        if (catalog.items.isEmpty()) return emptyList()
        // For example, 0 becomes 1 and 500 becomes 240.
        val max = limit.coerceIn(1, 240)
        val normalizedQuery = query?.trim().orEmpty()
        if (normalizedQuery.isBlank()) {
            // With no query the catalog's own order is kept, unscored.
            return catalog.items.take(max)
        }

        val queryLower = normalizedQuery.lowercase(Locale.US)
        val queryToken = normalizeToken(normalizedQuery)
        val scored = ArrayList<ScoredIcon>(catalog.items.size)
        catalog.items.forEachIndexed { index, item ->
            val score = scoreMatch(
                item = item,
                lowered = queryLower,
                normalized = queryToken,
            )
            if (score > 0) {
                scored.add(
                    ScoredIcon(
                        item = item,
                        score = score,
                        order = index,
                    ),
                )
            }
        }
        if (scored.isEmpty()) return emptyList()

        // Query "emby": item "Emby" scores 120 (exact id) and "EmbyServer" 108 (token prefix), so
        // "Emby" sorts first; ties go to the shorter id, then catalog order.
        return scored
            .sortedWith(
                compareByDescending<ScoredIcon> { it.score }
                    .thenBy { it.item.id.length }
                    .thenBy { it.order },
            )
            .take(max)
            .map { it.item }
    }

    fun normalizeCatalogUrlOrNull(raw: String?): String? {
        val candidate = raw?.trim().orEmpty()
        if (candidate.isBlank()) return null
        val parsed = candidate.toHttpUrlOrNull() ?: return null
        val scheme = parsed.scheme.lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") return null
        return parsed.toString()
    }

    /**
     * Returns the trimmed key, or null for blank input and absolute http(s) URLs, so callers can
     * tell catalog keys from direct image URLs.
     */
    fun normalizeIconKeyOrUrl(raw: String?): String? {
        val candidate = raw?.trim().orEmpty()
        if (candidate.isBlank()) return null
        if (looksLikeUrl(candidate)) return null
        return candidate
    }

    suspend fun fetchBinary(
        rawUrl: String?,
        proxyConfig: Socks5ProxyConfig? = null,
        maxBytes: Long = Long.MAX_VALUE,
    ): BinaryPayload? = withContext(Dispatchers.IO) {
        // Only a URL that OkHttp can parse as http or https gets past this line.
        val normalizedUrl = rawUrl?.trim()?.toHttpUrlOrNull()?.toString() ?: return@withContext null
        val request = Request.Builder()
            .url(normalizedUrl)
            .get()
            .header("Accept", "image/*")
            .build()
        // The early returns inside use leave withContext directly with null, and use still closes
        // the response.
        runCatching {
            clientFor(proxyConfig).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLog.w(TAG, "icon image fetch failed code=${response.code} url=$normalizedUrl")
                    return@withContext null
                }
                val body = response.body ?: return@withContext null
                val mimeType = body.contentType()?.toString()
                // Parameters are stripped before the check, and a body without a content type is
                // rejected.
                if (!isSupportedImageMimeType(mimeType)) {
                    AppLog.w(TAG, "icon image rejected mime=$mimeType url=$normalizedUrl")
                    return@withContext null
                }
                // Null when maxBytes is not positive or the body exceeds it.
                val bytes = body.readLimitedBytes(maxBytes) ?: return@withContext null
                // mimeType is non-null here because the check above passed; orEmpty only satisfies
                // the type.
                BinaryPayload(bytes = bytes, mimeType = mimeType.orEmpty())
            }
        }.onFailure { error ->
            AppLog.w(TAG, "icon image fetch error ${error.message}")
        }.getOrNull()
    }

    /**
     * Image loaders get the same cached client, with the same proxy and timeouts, as catalog
     * fetches.
     */
    fun httpClientForImages(proxyConfig: Socks5ProxyConfig?): OkHttpClient = clientFor(proxyConfig)

    /**
     * Returns null for HTTP, network and empty-body failures, which loadCatalog treats as "fall
     * back to cache". Unparseable JSON instead returns the non-null empty catalog, which replaces
     * the cached one.
     */
    private fun fetchCatalog(
        url: String,
        proxyConfig: Socks5ProxyConfig?,
    ): ServerIconCatalog? {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()

        return runCatching {
            clientFor(proxyConfig).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLog.w(TAG, "catalog fetch failed code=${response.code} url=$url")
                    // This return leaves fetchCatalog itself; use closes the response first.
                    return null
                }
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    AppLog.w(TAG, "catalog empty body url=$url")
                    return null
                }
                parseCatalogPayload(url, body)
            }
        }.getOrElse { error ->
            AppLog.w(TAG, "catalog fetch error ${error.message}")
            null
        }
    }

    internal fun parseCatalogPayload(
        url: String,
        raw: String,
    ): ServerIconCatalog {
        val root = runCatching { json.parseToJsonElement(raw) }
            .getOrElse { error ->
                AppLog.w(TAG, "catalog parse failed: ${error.message}")
                return ServerIconCatalog.Empty
            }
        // A base URL is read only from an object root; an array root resolves relative paths
        // against the catalog URL.
        val baseUrl = readRootBaseUrl(root)
        // Entries that cannot be turned into an item are dropped without logging.
        val items = extractEntries(root)
            .mapNotNull { entry ->
                parseIconEntry(
                    source = entry.element,
                    fallbackId = entry.fallbackId,
                    sourceUrl = url,
                    baseUrl = baseUrl,
                )
            }
        return ServerIconCatalog(
            sourceUrl = url,
            items = items,
        )
    }

    private fun readRootBaseUrl(root: JsonElement): String? {
        val obj = root as? JsonObject ?: return null
        val raw = stringFrom(obj, "baseUrl")
            ?: stringFrom(obj, "base_url")
            ?: stringFrom(obj, "urlPrefix")
            ?: stringFrom(obj, "prefix")
        // The prefix must be an absolute http(s) URL; a relative prefix is ignored.
        return normalizeCatalogUrlOrNull(raw)
    }

    private fun extractEntries(root: JsonElement): List<RawEntry> {
        return when (root) {
            is JsonArray -> {
                root.map { element ->
                    RawEntry(element = element, fallbackId = null)
                }
            }

            is JsonObject -> extractEntriesFromObject(root)
            else -> emptyList()
        }
    }

    private fun extractEntriesFromObject(obj: JsonObject): List<RawEntry> {
        // Arrays under every listed key are concatenated in this key order; other keys in the
        // object are ignored in this case.
        val collectionKeys = listOf("icons", "items", "list", "data", "iconList", "results")
        val collectionArrays = collectionKeys.mapNotNull { key ->
            obj[key] as? JsonArray
        }
        if (collectionArrays.isNotEmpty()) {
            val entries = ArrayList<RawEntry>()
            collectionArrays.forEach { array ->
                array.forEach { element ->
                    entries.add(RawEntry(element = element, fallbackId = null))
                }
            }
            return entries
        }

        // No known list key: treat each top-level key as the icon id.
        val entries = ArrayList<RawEntry>(obj.size)
        // For {"plex": "plex.png"} the id is "plex". A top-level "baseUrl" string here is also
        // read as an entry with id "baseUrl".
        obj.forEach { (key, value) ->
            if (value == JsonNull) return@forEach
            when (value) {
                is JsonPrimitive, is JsonObject -> {
                    entries.add(RawEntry(element = value, fallbackId = key))
                }

                is JsonArray -> {
                    // An array value yields several entries that share the same id.
                    value.forEach { item ->
                        entries.add(RawEntry(element = item, fallbackId = key))
                    }
                }

                else -> Unit
            }
        }
        return entries
    }

    private fun parseIconEntry(
        source: JsonElement,
        fallbackId: String?,
        sourceUrl: String,
        baseUrl: String?,
    ): ServerIconItem? {
        // Arrays and JSON null give no item.
        return when (source) {
            is JsonPrimitive -> parsePrimitiveEntry(source, fallbackId, sourceUrl, baseUrl)
            is JsonObject -> parseObjectEntry(source, fallbackId, sourceUrl, baseUrl)
            else -> null
        }
    }

    private fun parsePrimitiveEntry(
        primitive: JsonPrimitive,
        fallbackId: String?,
        sourceUrl: String,
        baseUrl: String?,
    ): ServerIconItem? {
        // Numbers and booleans yield their text as well.
        val raw = primitive.contentOrNull?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Without a map key, the value itself serves as the id.
        val id = fallbackId?.trim().orEmpty().ifBlank { raw }
        // A primitive entry has no emoji or label, so without a resolvable URL it is dropped.
        val imageUrl = resolveIconUrl(raw, sourceUrl, baseUrl) ?: return null
        val token = normalizeToken(id)
        // Only the id contributes a search token.
        val tokens = setOf(token)
            .filter { it.isNotBlank() }
            .toSet()
        return ServerIconItem(
            id = id,
            imageUrl = imageUrl,
            searchTokens = tokens,
        )
    }

    private fun parseObjectEntry(
        obj: JsonObject,
        fallbackId: String?,
        sourceUrl: String,
        baseUrl: String?,
    ): ServerIconItem? {
        // A map key takes precedence over any name field inside the object.
        val id = firstNonBlank(
            fallbackId,
            stringFrom(obj, "name"),
            stringFrom(obj, "id"),
            stringFrom(obj, "key"),
            stringFrom(obj, "slug"),
            stringFrom(obj, "title"),
        ) ?: return null

        val rawUrl = firstNonBlank(
            stringFrom(obj, "url"),
            stringFrom(obj, "icon"),
            stringFrom(obj, "iconUrl"),
            stringFrom(obj, "logo"),
            stringFrom(obj, "logoUrl"),
            stringFrom(obj, "image"),
            stringFrom(obj, "imageUrl"),
            stringFrom(obj, "src"),
            stringFrom(obj, "path"),
        )
        // An unresolvable URL leaves imageUrl null, but the item can still survive on an emoji or
        // label.
        val imageUrl = rawUrl?.let { url ->
            resolveIconUrl(url, sourceUrl, baseUrl)
        }
        val emoji = firstNonBlank(
            stringFrom(obj, "emoji"),
            stringFrom(obj, "symbol"),
        )
        val label = firstNonBlank(
            stringFrom(obj, "label"),
            stringFrom(obj, "text"),
            stringFrom(obj, "abbr"),
        )
        if (imageUrl == null && emoji == null && label == null) return null

        val aliases = ArrayList<String>(8)
        // The id is added so it is also found through exact token matching.
        aliases.add(id)
        aliases.addAll(extractStringList(obj, "aliases"))
        aliases.addAll(extractStringList(obj, "alias"))
        aliases.addAll(extractStringList(obj, "tags"))
        aliases.addAll(extractStringList(obj, "keywords"))
        aliases.addAll(extractStringList(obj, "names"))
        // "Jelly Fin" and "jellyfin" collapse into the single token "jellyfin".
        val tokens = aliases
            .asSequence()
            .map(::normalizeToken)
            .filter(String::isNotBlank)
            .toSet()

        return ServerIconItem(
            id = id,
            imageUrl = imageUrl,
            emoji = emoji,
            label = label,
            searchTokens = tokens,
        )
    }

    private fun resolveIconUrl(raw: String, sourceUrl: String, baseUrl: String?): String? {
        val candidate = raw.trim()
        if (candidate.isBlank()) return null
        // Absolute URLs are only re-serialized; baseUrl does not apply to them.
        if (looksLikeUrl(candidate)) {
            return candidate.toHttpUrlOrNull()?.toString()
        }
        // Relative paths resolve against the catalog base URL, falling back to the catalog's own URL.
        val base = baseUrl?.toHttpUrlOrNull()?.let { url ->
            if (url.encodedPath.endsWith("/")) url else url.newBuilder().addPathSegment("").build()
        }
            ?: sourceUrl.toHttpUrlOrNull()
            ?: return null
        // Standard relative resolution applies, so a leading "/" goes to the host root and "../"
        // climbs out of the base path.
        return base.resolve(candidate)?.toString()
    }

    private fun stringFrom(obj: JsonObject, key: String): String? {
        val element = obj[key] ?: return null
        // An object or array value is treated as absent. JSON null gives a null content and is
        // treated as absent.
        val text = (element as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        return text.takeIf { it.isNotBlank() }
    }

    private fun extractStringList(obj: JsonObject, key: String): List<String> {
        val element = obj[key] ?: return emptyList()
        if (element is JsonArray) {
            return element.mapNotNull { item ->
                (item as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            }
        }
        // A single string is split, e.g. "a, b|c" gives ["a", "b", "c"]; '/' also splits, so
        // path-like values break apart.
        return if (element is JsonPrimitive) splitRawValues(element.contentOrNull) else emptyList()
    }

    private fun splitRawValues(raw: String?): List<String> {
        val source = raw?.trim().orEmpty()
        if (source.isBlank()) return emptyList()
        return source.split(',', '|', ';', '/', '\\')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun firstNonBlank(vararg values: String?): String? {
        // The match is trimmed before it is returned.
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }

    private fun looksLikeUrl(value: String): Boolean {
        val lower = value.lowercase(Locale.US)
        // Only the scheme prefix is checked, case-insensitively; the rest is not validated here.
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    // Highest applicable score wins; 0 means no match.
    private fun scoreMatch(item: ServerIconItem, lowered: String, normalized: String): Int {
        val idLower = item.id.lowercase(Locale.US)
        val idToken = normalizeToken(item.id)
        var score = 0

        // These raw checks compare against the lowercased id with its spaces and punctuation kept.
        if (idLower == lowered) score = maxOf(score, 120)
        if (idLower.startsWith(lowered)) score = maxOf(score, 92)
        if (idLower.contains(lowered)) score = maxOf(score, 82)

        // A query of only punctuation, such as "+++", gives a blank token and is scored only by
        // the raw id checks above.
        if (normalized.isNotBlank()) {
            if (item.searchTokens.contains(normalized)) {
                score = maxOf(score, 118)
            }
            if (item.searchTokens.any { token -> token.startsWith(normalized) }) {
                score = maxOf(score, 108)
            }
            if (item.searchTokens.any { token -> token.contains(normalized) }) {
                score = maxOf(score, 98)
            }
            if (idToken.startsWith(normalized)) {
                score = maxOf(score, 88)
            }
            if (idToken.contains(normalized)) {
                score = maxOf(score, 76)
            }
            // Query "pm" matches id token "plexmedia" as a subsequence and scores 62; single
            // characters are excluded.
            if (normalized.length >= 2 && isSubsequence(normalized, idToken)) {
                score = maxOf(score, 62)
            }
        }
        return score
    }

    private fun isSubsequence(needle: String, haystack: String): Boolean {
        // Guards needle[index] against an empty needle.
        if (needle.isBlank() || haystack.isBlank()) return false
        var index = 0
        for (ch in haystack) {
            if (ch == needle[index]) {
                index++
                if (index >= needle.length) return true
            }
        }
        return false
    }

    private fun normalizeToken(raw: String): String {
        // Blank input, including whitespace only, gives the empty token.
        if (raw.isBlank()) return ""
        return raw
            .trim()
            .lowercase(Locale.US)
            .filter { it.isLetterOrDigit() }
    }

    /**
     * "Image/PNG; charset=x" becomes "image/png" and passes; null or blank fails.
     */
    internal fun isSupportedImageMimeType(rawMimeType: String?): Boolean {
        val normalized = rawMimeType
            ?.trim()
            ?.substringBefore(';')
            ?.lowercase(Locale.US)
            .orEmpty()
        return normalized.startsWith("image/")
    }

    private fun clientFor(proxyConfig: Socks5ProxyConfig?): OkHttpClient {
        val fingerprint = proxyConfig?.fingerprint().orEmpty()
        // Lookup and insert are separate steps; the last client put for a fingerprint is the one
        // kept.
        httpClients[fingerprint]?.let { return it }
        val builder = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    return chain.proceed(chain.request())
                }
            })
        if (proxyConfig != null) {
            // Registration happens only when a client is first built for this fingerprint.
            Socks5ProxyAuthenticator.register(proxyConfig)
            builder.proxy(
                Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress(proxyConfig.host, proxyConfig.port),
                ),
            )
        }
        val client = builder.build()
        httpClients[fingerprint] = client
        return client
    }

    /**
     * Without a label, the first two characters of the id are used, e.g. "Plex" gives "Pl".
     */
    private fun ServerIconItem.toResolved(): ResolvedServerIcon {
        return ResolvedServerIcon(
            imageUrl = imageUrl,
            emoji = emoji,
            label = label ?: id.take(2),
        )
    }

    // Returns null when the body is larger than maxBytes.
    private fun ResponseBody.readLimitedBytes(maxBytes: Long): ByteArray? {
        if (maxBytes <= 0L) return null
        // An unknown length is reported as -1 and passes, leaving the loop below to enforce the
        // limit.
        if (contentLength() > maxBytes) return null
        byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var totalRead = 0L
            while (true) {
                val read = input.read(buffer)
                // End of stream is -1; a zero-length read also ends the loop.
                if (read <= 0) break
                totalRead += read.toLong()
                // With maxBytes 1000 and reads of 800 and 400, the total 1200 exceeds the limit
                // and null is returned.
                if (totalRead > maxBytes) return null
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
    }
}
