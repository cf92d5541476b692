/*
 * A thin suspend HTTP client for a danmaku service: each public call builds a path and string
 * query, then delegates to get or post. Those helpers resolve the URL against baseUrl and pass the
 * OkHttp request to executeJson. executeJson runs the blocking call and decodes the body into the
 * reified type with the shared Json instance. Instances come only from the companion create, since
 * the constructor is private.
 */
package com.dorrilin.emby.danmaku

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

class DanmakuApi private constructor(
   private val baseUrl: HttpUrl,
   private val okHttp: OkHttpClient,
   private val json: Json
) {

   // -------------------------
   // Direct API methods
   // -------------------------

   suspend fun match(request: DanmakuMatchRequest): DanmakuMatchResponse =
      post("match", request)

   suspend fun searchEpisodes(
      anime: String,
      episode: Int? = null
   ): DanmakuSearchEpisodesResponse {
      // The episode parameter is added only when given, so searchEpisodes("X") sends just anime=X.
      val query = buildMap {
         put("anime", anime)
         if (episode != null) {
            put("episode", episode.toString())
         }
      }
      return get("search/episodes", query)
   }

   suspend fun getComments(
      episodeId: Long,
      withRelated: Boolean,
      chConvert: Int
   ): DanmakuCommentResponse {
      val query = buildMap {
         put("withRelated", withRelated.toString())
         put("chConvert", chConvert.toString())
      }
      // The id becomes a path segment, so episode 42 requests comment/42 under baseUrl.
      return get("comment/$episodeId", query)
   }

   /**
    * The helpers are inline with reified types so that encodeToString and decodeFromString can
    * resolve serializers for the concrete classes.
    */
   private suspend inline fun <reified T> get(
      path: String,
      query: Map<String, String> = emptyMap()
   ): T {
      val req = Request.Builder()
         .url(buildUrl(path, query))
         .get()
         .build()
      return executeJson<T>(req)
   }

   private suspend inline fun <reified Req : Any, reified Res : Any> post(
      path: String,
      bodyObj: Req
   ): Res {
      val body = json.encodeToString(bodyObj).toRequestBody("application/json".toMediaType())
      val req = Request.Builder()
         .url(buildUrl(path))
         .post(body)
         .build()

      return executeJson<Res>(req)
   }

   private fun buildUrl(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
      // Leading slashes are trimmed so the path is appended after baseUrl's existing segments;
      // addPathSegments splits on each '/'.
      val url = baseUrl.newBuilder()
         .addPathSegments(path.trimStart('/'))
      query.forEach { (k, v) -> url.addQueryParameter(k, v) }
      return url.build()
   }

   // Runs the call on the IO dispatcher; a non-2xx status throws DanmakuHttpException with the body text.
   private suspend inline fun <reified T> executeJson(request: Request): T =
      withContext(Dispatchers.IO) {
         okHttp.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
               // The error body is read before throwing so the exception carries it; an absent
               // body becomes an empty string.
               throw DanmakuHttpException(resp.code, resp.body?.string().orEmpty())
            }
            val raw = resp.body?.string().orEmpty()
            json.decodeFromString<T>(raw)
         }
      }

   companion object {
      fun create(json: Json, baseUrl: HttpUrl, okHttp: OkHttpClient): DanmakuApi {
         return DanmakuApi(baseUrl, okHttp, json)
      }
   }
}
