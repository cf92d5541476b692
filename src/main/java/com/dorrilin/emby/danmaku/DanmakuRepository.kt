/*
 * Looks up danmaku episode candidates and comments through a per-call API built from a base URL,
 * caching each kind of result. Match and search results stay in unbounded concurrent maps keyed by
 * the base URL and the inputs. Comments are tried first in a weighted LRU in memory, then in a
 * JSON file on disk that expires after six hours, and only then fetched over the network. When
 * forceRefresh is true, every cache read is skipped, but fresh results are still stored. The
 * top-level builders turn media data into match inputs, match requests and search queries,
 * dropping blank text and non-positive numbers.
 */
package com.dorrilin.emby.danmaku

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class DanmakuRepository(
    private val json: Json,
    private val okHttp: OkHttpClient,
    private val cacheDir: File,
    private val commentsMemoryCacheMaxEntries: Int = 12,
    private val commentsMemoryCacheMaxWeight: Int = 18_000,
) {
    private val matchCache = ConcurrentHashMap<String, List<DanmakuEpisodeCandidate>>()
    private val searchCache = ConcurrentHashMap<String, List<DanmakuEpisodeCandidate>>()
    /**
     * Each list weighs its comment count, with a floor of 1, so an empty result still takes a slot
     * and some weight.
     */
    private val commentsMemoryCache = WeightedLruMemoryCache<String, List<DanmakuComment>>(
        maxEntries = commentsMemoryCacheMaxEntries,
        maxWeight = commentsMemoryCacheMaxWeight,
        weightOf = { comments -> comments.size.coerceAtLeast(1) },
    )

    suspend fun matchEpisodes(
        baseUrl: HttpUrl,
        input: DanmakuMatchInput,
        forceRefresh: Boolean = false,
    ): List<DanmakuEpisodeCandidate> {
        // The base URL is part of the key so that servers never share results; a null size or
        // duration prints as "null" in the key.
        val key = "$baseUrl|${input.fileName}|${input.fileSize}|${input.videoDurationSeconds}"
        if (!forceRefresh) {
            matchCache[key]?.let { return it }
        }
        val response = api(baseUrl).match(buildMatchRequest(input))
        // distinctBy keeps the first candidate seen for each episodeId and drops later duplicates.
        return response.matches
            .map { it.toEpisodeCandidate() }
            .distinctBy { it.episodeId }
            .also { matchCache[key] = it }
    }

    suspend fun searchEpisodes(
        baseUrl: HttpUrl,
        query: DanmakuSearchQuery,
        forceRefresh: Boolean = false,
    ): List<DanmakuEpisodeCandidate> {
        val anime = query.anime.trim()
        if (anime.isBlank()) return emptyList()
        // The anime is lowercased only in the key, so "Naruto" and "naruto" share one entry while
        // the request keeps the user's casing.
        val key = "$baseUrl|${anime.lowercase()}|${query.episode}"
        if (!forceRefresh) {
            searchCache[key]?.let { return it }
        }
        val response = api(baseUrl).searchEpisodes(anime = anime, episode = query.episode)
        return response.animes
            .flatMap { it.toEpisodeCandidates() }
            .distinctBy { it.episodeId }
            .also { searchCache[key] = it }
    }

    suspend fun loadComments(
        baseUrl: HttpUrl,
        episodeId: Long,
        withRelated: Boolean,
        chConvert: Int,
        forceRefresh: Boolean = false,
    ): List<DanmakuComment> {
        // The key's SHA-256 also names the disk file, so changing any part of it, the prefix
        // included, leaves older files unreachable.
        val key = "v2|$baseUrl|$episodeId|$withRelated|$chConvert"
        if (!forceRefresh) {
            commentsMemoryCache.get(key)?.let { return it }
            // A disk hit is copied into memory so the next call skips the file read.
            readCommentsCache(key)?.let {
                commentsMemoryCache.put(key, it)
                return it
            }
        }
        val comments = api(baseUrl)
            .getComments(episodeId = episodeId, withRelated = withRelated, chConvert = chConvert)
            .comments
            .mapNotNull { it.toComment() }
            .sortedBy { it.positionMs }
        commentsMemoryCache.put(key, comments)
        // Disk write failures are swallowed by runCatching, so the fetched comments are still
        // returned.
        writeCommentsCache(key, comments)
        return comments
    }

    private fun api(baseUrl: HttpUrl): DanmakuApi {
        return DanmakuApi.create(json, baseUrl, okHttp)
    }

    private suspend fun readCommentsCache(key: String): List<DanmakuComment>? = withContext(Dispatchers.IO) {
        val file = cacheFileFor(key)
        // A missing, unreadable or undecodable file counts as a miss, never as an error.
        val text = runCatching { if (file.exists()) file.readText() else null }.getOrNull() ?: return@withContext null
        val entry = runCatching {
            json.decodeFromString(DanmakuCommentCacheEntry.serializer(), text)
        }.getOrNull() ?: return@withContext null
        // For example, an entry cached seven hours ago is 25,200,000 ms old, which exceeds
        // 21,600,000, so the file is deleted and null is returned.
        if (System.currentTimeMillis() - entry.cachedAtEpochMs > COMMENT_CACHE_TTL_MS) {
            runCatching { file.delete() }
            return@withContext null
        }
        entry.comments
    }

    private suspend fun writeCommentsCache(key: String, comments: List<DanmakuComment>) {
        withContext(Dispatchers.IO) {
            runCatching {
                cacheDir.mkdirs()
                val file = cacheFileFor(key)
                file.writeText(
                    json.encodeToString(
                        DanmakuCommentCacheEntry.serializer(),
                        DanmakuCommentCacheEntry(
                            cachedAtEpochMs = System.currentTimeMillis(),
                            comments = comments,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Hashing gives a fixed 64-character hex name, so slashes, pipes and colons from the URL in
     * the key never reach the file system.
     */
    private fun cacheFileFor(key: String): File {
        return File(cacheDir, "${key.sha256()}.json")
    }

    private fun String.sha256(): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val COMMENT_CACHE_TTL_MS: Long = 6 * 60 * 60 * 1000L
    }
}

internal fun buildMatchRequest(
    input: DanmakuMatchInput,
): DanmakuMatchRequest = DanmakuMatchRequest(
    fileName = input.fileName.trim(),
    fileSize = input.fileSize?.takeIf { size -> size > 0L },
    videoDuration = input.videoDurationSeconds?.takeIf { duration -> duration > 0 },
    matchMode = "fileNameOnly",
)

internal fun buildDanmakuSearchQuery(
    seriesName: String?,
    itemName: String?,
    episodeNumber: Int?,
): DanmakuSearchQuery? {
    // A non-blank series name wins over the item name; if both are null or blank, no query is
    // built.
    val keyword = seriesName
        ?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?: itemName
            ?.trim()
            ?.takeIf { value -> value.isNotBlank() }
        ?: return null
    return DanmakuSearchQuery(
        anime = keyword,
        episode = episodeNumber?.takeIf { value -> value > 0 },
    )
}

internal fun buildDanmakuMatchInput(
    filePath: String?,
    fallbackTitle: String?,
    fileSize: Long?,
    videoDurationTicks: Long?,
): DanmakuMatchInput? {
    // Both separator kinds are stripped, so "C:\\shows\\ep1.mkv" and "/shows/ep1.mkv" both yield
    // just "ep1.mkv".
    val fileName = filePath
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?: fallbackTitle?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: return null

    return DanmakuMatchInput(
        fileName = fileName,
        fileSize = fileSize?.takeIf { size -> size > 0L },
        videoDurationSeconds = videoDurationTicks
            ?.takeIf { ticks -> ticks > 0L }
            ?.div(10_000_000L)
            ?.toInt()
            ?.coerceAtLeast(1),
    )
}
