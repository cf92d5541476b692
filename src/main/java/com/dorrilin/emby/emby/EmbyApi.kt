/*
 * Wraps an Emby server's HTTP API as suspend functions that share one OkHttpClient and one Json
 * instance. Each public method builds a path relative to the normalized base URL, plus a query map
 * that leaves out null or blank arguments, then passes them to get, post, postNoBody or delete to
 * build the OkHttp Request. Those helpers end in executeJson or executeNoContent, which run the
 * blocking call on Dispatchers.IO and throw EmbyHttpException for non-2xx responses. On success
 * they either decode the body into the reified result type or discard it. Instances come only from
 * create, so every request starts from a validated base URL.
 */
package com.dorrilin.emby.emby

import com.dorrilin.emby.data.StoredServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no mutable state of its own; baseUrl, okHttp and json are only read, by every request.
 */
class EmbyApi private constructor(
    private val baseUrl: HttpUrl,
    private val okHttp: OkHttpClient,
    private val json: Json,
) {
    companion object {
        /**
         * Throws IllegalArgumentException, with the raw stored URL in the message, when
         * normalizeServerBaseUrl returns null; the private constructor means no instance can skip
         * this check.
         */
        fun create(json: Json, server: StoredServer, okHttp: OkHttpClient): EmbyApi {
            val base = EmbyUrl.normalizeServerBaseUrl(server.baseUrl)
                ?: throw IllegalArgumentException("Invalid server base url: ${server.baseUrl}")
            return EmbyApi(base, okHttp, json)
        }
    }

    /**
     * These calls send no query; the reified return type picks the serializer, so Users/Public
     * decodes straight into List<PublicUser>.
     */
    suspend fun getSystemInfo(): SystemInfo = get("System/Info")
    suspend fun getSystemInfoPublic(): SystemInfo = get("System/Info/Public")
    suspend fun getPublicUsers(): List<PublicUser> = get("Users/Public")

    /**
     * The credentials travel in the JSON body of the POST, not in the URL.
     */
    suspend fun authenticateByName(username: String, password: String): AuthenticateResponse {
        return post(
            path = "Users/AuthenticateByName",
            body = AuthenticateByNameRequest(username, password),
        )
    }

    /**
     * A null or blank fields argument simply leaves Fields out of the query.
     */
    suspend fun getViews(userId: String, fields: String? = null): ItemsResult {
        val query = buildMap<String, String> {
            if (!fields.isNullOrBlank()) put("Fields", fields)
        }
        return get("Users/$userId/Views", query)
    }

    suspend fun getItems(
        userId: String,
        ids: String? = null,
        parentId: String? = null,
        personIds: String? = null,
        recursive: Boolean? = null,
        searchTerm: String? = null,
        includeItemTypes: String? = null,
        filters: String? = null,
        sortBy: String? = null,
        sortOrder: String? = null,
        startIndex: Int? = null,
        limit: Int? = null,
        fields: String? = null,
    ): ItemsResult {
        // Each filter is added only when set, and Booleans and Ints are written with toString. For
        // example, recursive=false gives Recursive=false and startIndex=0 gives StartIndex=0, and
        // both are kept because they are not blank. buildMap keeps insertion order, so the
        // parameters appear in the URL in the order of these puts.
        val query = buildMap<String, String> {
            if (!ids.isNullOrBlank()) put("Ids", ids)
            if (!parentId.isNullOrBlank()) put("ParentId", parentId)
            if (!personIds.isNullOrBlank()) put("PersonIds", personIds)
            if (recursive != null) put("Recursive", recursive.toString())
            if (!searchTerm.isNullOrBlank()) put("SearchTerm", searchTerm)
            if (!includeItemTypes.isNullOrBlank()) put("IncludeItemTypes", includeItemTypes)
            if (!filters.isNullOrBlank()) put("Filters", filters)
            if (!sortBy.isNullOrBlank()) put("SortBy", sortBy)
            if (!sortOrder.isNullOrBlank()) put("SortOrder", sortOrder)
            if (startIndex != null) put("StartIndex", startIndex.toString())
            if (limit != null) put("Limit", limit.toString())
            if (!fields.isNullOrBlank()) put("Fields", fields)
        }
        return get("Users/$userId/Items", query)
    }

    suspend fun getResumeItems(
        userId: String,
        limit: Int? = null,
        fields: String? = null,
        includeItemTypes: String? = null,
        mediaTypes: String? = null,
        enableImages: Boolean? = null,
        enableUserData: Boolean? = null,
        imageTypeLimit: Int? = null,
    ): ItemsResult {
        // Same pattern as getItems; EnableImages, EnableUserData and ImageTypeLimit are sent only
        // when the caller passes them.
        val query = buildMap<String, String> {
            if (limit != null) put("Limit", limit.toString())
            if (!fields.isNullOrBlank()) put("Fields", fields)
            if (!includeItemTypes.isNullOrBlank()) put("IncludeItemTypes", includeItemTypes)
            if (!mediaTypes.isNullOrBlank()) put("MediaTypes", mediaTypes)
            if (enableImages != null) put("EnableImages", enableImages.toString())
            if (enableUserData != null) put("EnableUserData", enableUserData.toString())
            if (imageTypeLimit != null) put("ImageTypeLimit", imageTypeLimit.toString())
        }
        return get("Users/$userId/Items/Resume", query)
    }

    /**
     * This endpoint decodes into a bare List<BaseItemDto> rather than an ItemsResult wrapper, so
     * the caller gets no total count.
     */
    suspend fun getLatestItems(
        userId: String,
        parentId: String? = null,
        includeItemTypes: String? = null,
        isPlayed: Boolean? = null,
        groupItems: Boolean? = null,
        limit: Int? = null,
        fields: String? = null,
    ): List<BaseItemDto> {
        val query = buildMap<String, String> {
            if (!parentId.isNullOrBlank()) put("ParentId", parentId)
            if (!includeItemTypes.isNullOrBlank()) put("IncludeItemTypes", includeItemTypes)
            if (isPlayed != null) put("IsPlayed", isPlayed.toString())
            if (groupItems != null) put("GroupItems", groupItems.toString())
            if (limit != null) put("Limit", limit.toString())
            if (!fields.isNullOrBlank()) put("Fields", fields)
        }
        return get("Users/$userId/Items/Latest", query)
    }

    /**
     * Both ids go into the path, and only Fields can be added to the query.
     */
    suspend fun getItem(userId: String, itemId: String, fields: String? = null): BaseItemDto {
        val query = buildMap<String, String> {
            if (!fields.isNullOrBlank()) put("Fields", fields)
        }
        return get("Users/$userId/Items/$itemId", query)
    }

    /**
     * Favoriting is a body-less POST and unfavoriting is a DELETE on the same path. Both return
     * nothing on success and throw EmbyHttpException on a non-2xx status.
     */
    suspend fun favoriteItem(userId: String, itemId: String) {
        postNoBody("Users/$userId/FavoriteItems/$itemId")
    }

    suspend fun unfavoriteItem(userId: String, itemId: String) {
        delete("Users/$userId/FavoriteItems/$itemId")
    }

    /**
     * Here the user id goes in the query, not the path; if it is blank, buildUrl drops it and the
     * request carries no UserId.
     */
    suspend fun getPlaybackInfo(userId: String, itemId: String): PlaybackInfoResponse {
        return get(
            path = "Items/$itemId/PlaybackInfo",
            query = mapOf(
                "UserId" to userId,
            ),
        )
    }

    suspend fun getSimilarItems(
        itemId: String,
        userId: String? = null,
        limit: Int? = null,
        includeItemTypes: String? = null,
        fields: String? = null,
    ): ItemsResult {
        val query = buildMap<String, String> {
            if (!userId.isNullOrBlank()) put("UserId", userId)
            if (limit != null) put("Limit", limit.toString())
            if (!includeItemTypes.isNullOrBlank()) put("IncludeItemTypes", includeItemTypes)
            if (!fields.isNullOrBlank()) put("Fields", fields)
            // These three are sent whatever the arguments are, so callers cannot turn off images
            // or user data for similar items.
            put("EnableImages", true.toString())
            put("ImageTypeLimit", 1.toString())
            put("EnableUserData", true.toString())
        }
        return get("Items/$itemId/Similar", query)
    }

    suspend fun getNextUpEpisodes(
        userId: String,
        seriesId: String? = null,
        limit: Int? = null,
        fields: String? = null,
    ): ItemsResult {
        val query = buildMap<String, String> {
            // UserId is put unconditionally, but buildUrl still drops it when it is blank.
            put("UserId", userId)
            if (!seriesId.isNullOrBlank()) put("SeriesId", seriesId)
            if (limit != null) put("Limit", limit.toString())
            if (!fields.isNullOrBlank()) put("Fields", fields)
            // Images are always switched off for next-up results.
            put("EnableImages", false.toString())
        }
        return get("Shows/NextUp", query)
    }

    /**
     * POST form of the PlaybackInfo endpoint: the request object becomes the JSON body, and the
     * response decodes into the same type as the GET variant.
     */
    suspend fun postPlaybackInfo(itemId: String, req: PlaybackInfoRequest): PlaybackInfoResponse {
        return post(
            path = "Items/$itemId/PlaybackInfo",
            body = req,
        )
    }

    /**
     * The three playback reports build the same JSON POST inline and finish through
     * executeNoContent, so any body in a success response is ignored.
     */
    suspend fun reportPlaybackStart(info: PlaybackStartInfo) {
        val url = buildUrl("Sessions/Playing", emptyMap())
        val body = json.encodeToString(info)
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        executeNoContent(req)
    }

    suspend fun reportPlaybackProgress(info: PlaybackProgressInfo) {
        val url = buildUrl("Sessions/Playing/Progress", emptyMap())
        val body = json.encodeToString(info)
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        executeNoContent(req)
    }

    suspend fun reportPlaybackStopped(info: PlaybackStopInfo) {
        val url = buildUrl("Sessions/Playing/Stopped", emptyMap())
        val body = json.encodeToString(info)
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        executeNoContent(req)
    }

    /**
     * Inline with a reified T, so the concrete result type reaches decodeFromString inside
     * executeJson and its serializer can be resolved.
     */
    private suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T {
        val url = buildUrl(path, query)
        val req = Request.Builder().url(url).get().build()
        return executeJson(req)
    }

    /**
     * Both type parameters are reified: Req selects the encoder for the body, and Res selects the
     * decoder for the response.
     */
    private suspend inline fun <reified Req : Any, reified Res : Any> post(
        path: String,
        body: Req,
        query: Map<String, String> = emptyMap(),
    ): Res {
        val url = buildUrl(path, query)
        val bodyJson = json.encodeToString(body)
        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        return executeJson(req)
    }

    private suspend inline fun <reified Req : Any> postEmpty(
        path: String,
        body: Req,
        query: Map<String, String> = emptyMap(),
    ) {
        val url = buildUrl(path, query)
        val bodyJson = json.encodeToString(body)
        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        executeNoContent(req)
    }

    private suspend fun postNoBody(path: String, query: Map<String, String> = emptyMap()) {
        val url = buildUrl(path, query)
        val req = Request.Builder()
            .url(url)
            // 即使是空 POST body，OkHttp 也要求必须显式提供 RequestBody
            .post(ByteArray(0).toRequestBody())
            .build()
        executeNoContent(req)
    }

    /**
     * Sends a DELETE with no body and expects no content back.
     */
    private suspend fun delete(path: String, query: Map<String, String> = emptyMap()) {
        val url = buildUrl(path, query)
        val req = Request.Builder().url(url).delete().build()
        executeNoContent(req)
    }

    private fun buildUrl(path: String, query: Map<String, String>): HttpUrl {
        val cleanPath = path.trimStart('/')
        val b = baseUrl.newBuilder().addPathSegments(cleanPath)
        for ((k, v) in query) {
            // Blank values are skipped here as a second filter, which also catches values that
            // callers put unconditionally, such as UserId in getNextUpEpisodes.
            if (v.isNotBlank()) b.addQueryParameter(k, v)
        }
        return b.build()
    }

    /**
     * execute() blocks the thread, so the call runs on Dispatchers.IO; use closes the response on
     * every path, including the throw.
     */
    private suspend inline fun <reified T> executeJson(req: Request): T = withContext(Dispatchers.IO) {
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read before throwing, so the server's message travels with the
                // status code; a null body becomes an empty string.
                val errBody = resp.body?.string().orEmpty()
                throw EmbyHttpException(resp.code, errBody)
            }
            // A missing body also becomes an empty string and goes to the decoder, so an empty or
            // malformed success body fails inside Json rather than as EmbyHttpException.
            val text = resp.body?.string().orEmpty()
            json.decodeFromString<T>(text)
        }
    }

    /**
     * Returns once the status is 2xx; a successful response's body is never read, only closed by
     * use.
     */
    private suspend fun executeNoContent(req: Request) = withContext(Dispatchers.IO) {
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val errBody = resp.body?.string().orEmpty()
                throw EmbyHttpException(resp.code, errBody)
            }
        }
    }
}
