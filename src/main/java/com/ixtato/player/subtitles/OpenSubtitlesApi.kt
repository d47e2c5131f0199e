/*
 * Wraps the OpenSubtitles v1 REST endpoints for subtitle search, login and download requests,
 * returning each result as an OsOutcome rather than throwing. Each public call first checks that
 * an API key is configured, then builds query parameters or a JSON body and hands off to request.
 * request performs the HTTP call with shared headers, runs the endpoint's parser, and turns HTTP
 * and other failures into LimitReached or Error. fetchBytes is the exception: it skips the key
 * check and headers and lets failures propagate.
 */
package com.ixtato.player.subtitles

import com.ixtato.player.BuildConfig
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.Http
import com.ixtato.player.core.net.HttpEngine
import com.ixtato.player.core.net.netJson

/** OpenSubtitlesApi — OpenSubtitles REST API v1: search, login-token, download. */
object OpenSubtitlesApi {

    /**
     * A blank key makes search, login and requestDownload return Error without sending anything.
     */
    val enabled: Boolean get() = BuildConfig.OPENSUBTITLES_API_KEY.isNotBlank()

    private fun headers(token: String?): Map<String, String> = buildMap {
        put("Api-Key", BuildConfig.OPENSUBTITLES_API_KEY)
        put("User-Agent", "M3UTool v" + BuildConfig.VERSION_NAME)
        put("Content-Type", "application/json")
        put("Accept", "application/json")
        // search and login pass a null token, so only requestDownload can send Authorization.
        if (!token.isNullOrBlank()) put("Authorization", "Bearer $token")
    }

    suspend fun search(
        tmdbId: Int? = null,
        parentTmdbId: Int? = null,
        season: Int? = null,
        episode: Int? = null,
        query: String? = null,
        year: Int? = null,
        languages: String
    ): OsOutcome<List<SubtitleHit>> {
        if (!enabled) return OsOutcome.Error("no OpenSubtitles API key configured")
        val q = buildList<Pair<String, Any?>> {
            add("languages" to languages)
            // Branch order sets priority: parentTmdbId wins over tmdbId, and query is used only
            // when both are null; with parentTmdbId=10, tmdbId=20, season=1, episode=3 the list is
            // languages, parent_tmdb_id=10, season_number=1, episode_number=3.
            when {
                // Episode: look up by the SERIES tmdb id plus season+episode.
                parentTmdbId != null -> {
                    add("parent_tmdb_id" to parentTmdbId)
                    // Unlike the query branch, these are added even when season or episode is
                    // null.
                    add("season_number" to season); add("episode_number" to episode)
                }
                tmdbId != null -> add("tmdb_id" to tmdbId)
                else -> {
                    add("query" to query)
                    if (season != null) add("season_number" to season)
                    if (episode != null) add("episode_number" to episode)
                    if (year != null) add("year" to year)
                }
            }
        }
        return request("GET", Http.url(BASE, "subtitles", q), null, null, ::parseSearch)
    }

    suspend fun login(username: String, password: String): OsOutcome<OsLoginResponse> {
        if (!enabled) return OsOutcome.Error("no OpenSubtitles API key configured")
        val body = netJson.encodeToString(OsLoginRequest.serializer(), OsLoginRequest(username, password))
        return request("POST", Http.url(BASE, "login"), body, null) {
            netJson.decodeFromString(OsLoginResponse.serializer(), it)
        }
    }

    suspend fun requestDownload(fileId: Int, token: String?): OsOutcome<OsDownloadResponse> {
        if (!enabled) return OsOutcome.Error("no OpenSubtitles API key configured")
        val body = netJson.encodeToString(OsDownloadRequest.serializer(), OsDownloadRequest(fileId))
        return request("POST", Http.url(BASE, "download"), body, token, ::parseDownload)
    }

    /**
     * The response is not wrapped in OsOutcome, so callers must catch network errors themselves.
     */
    suspend fun fetchBytes(url: String): ByteArray = HttpEngine.getBytes(url)

    // ── parsing ────────────────────────────────────────────────

    fun parseSearch(json: String): List<SubtitleHit> {
        val r = netJson.decodeFromString(OsSearchResponse.serializer(), json)
        // Files of one entry share its download count, and the stable sort keeps them in their
        // original order.
        return r.data.flatMap { d ->
            val lang = d.attributes.language?.takeIf { it.isNotBlank() } ?: return@flatMap emptyList()
            d.attributes.files.map { f ->
                // Prefer the human release title; only fall back to the raw
                // file name if the API gave no release.
                val release = d.attributes.release?.takeIf { it.isNotBlank() }
                SubtitleHit(
                    fileId = f.file_id,
                    language = lang,
                    release = release ?: (f.file_name ?: ""),   // human title from the search API
                    downloadCount = d.attributes.download_count,
                    fileName = f.file_name ?: ""
                )
            }
        }.sortedByDescending { it.downloadCount }
    }

    /**
     * Decoding failures thrown here are caught in request and reported as Error.
     */
    fun parseDownload(json: String): OsDownloadResponse = netJson.decodeFromString(OsDownloadResponse.serializer(), json)

    /** Human-readable DOWNLOAD-limit-reached message, parsed out of an error body. */
    fun limitMessage(errorBody: String?): String {
        val fromBody = errorBody?.takeIf { it.isNotBlank() }?.let {
            // catch-all production errorBody parser: runtime payload must never throw
            runCatching { netJson.decodeFromString(OsErrorResponse.serializer(), it).message }.getOrNull()
        }
        // A body that is blank, unparseable or has a blank message falls back to this fixed text.
        return fromBody?.takeIf { it.isNotBlank() }
            ?: "Daily subtitle download limit reached — sign in with a free OpenSubtitles account for more."
    }

    /**
     * Maps failures to an [OsOutcome]. ONLY the download quota (406/429) is a
     * [OsOutcome.LimitReached]; every other failure is an [OsOutcome.Error].
     */
    private suspend fun <T> request(
        method: String, url: String, body: String?, token: String?, parse: (String) -> T
    ): OsOutcome<T> = try {
        // Any method other than "GET" is sent as a JSON POST, with a null body sent as "{}".
        val text = if (method == "GET") HttpEngine.getText(url, headers(token))
                   else HttpEngine.postJson(url, body ?: "{}", headers(token))
        // Exceptions thrown by parse land in the final catch and become Error with the exception's
        // message.
        OsOutcome.Ok(parse(text))
    } catch (e: ApiHttpException) {
        // Codes 406 and 429 both mean the download quota; any other code uses the body's message,
        // so a 500 with an empty body decodes to nothing and yields "HTTP 500".
        if (e.code == 406 || e.code == 429) OsOutcome.LimitReached(limitMessage(e.errorBody))
        else OsOutcome.Error(
            // catch-all production errorBody parser: runtime payload must never throw
            runCatching { netJson.decodeFromString(OsErrorResponse.serializer(), e.errorBody ?: "").message }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP ${e.code}"
        )
    } catch (e: Exception) { OsOutcome.Error(e.message ?: "network error") }
}
