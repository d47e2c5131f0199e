package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Xtream-Codes client: the `player_api.php` JSON endpoints, the streamed
 * `xmltv.php` XMLTV feed, the streamed `api/player-bundle` endpoint and the
 * server's `api/` routes (activation, heartbeat, branding, devices, app state,
 * popular content, version hint, log upload, play reports, sports).
 *
 * Feeds (xmltv, the bundle, sports, raw) are returned as an [HttpStream] for
 * the caller to consume; every other endpoint is decoded via [Http.decode].
 */
class XtreamApi(private val base: String) {

    private companion object {
        /**
         * The Xtream JSON endpoint; every call that uses it picks its operation through the action
         * field, except the handshake, which sends none.
         */
        const val PLAYER_API = "player_api.php"

        /**
         * One list serializer shared by all category calls, built once in the companion instead of
         * on every request.
         */
        val CATEGORIES = ListSerializer(Category.serializer())
    }

    /** Account check with just the credentials, no action. */
    suspend fun handshake(user: String, pass: String): Handshake =
        get(
            Handshake.serializer(),
            PLAYER_API,
            "username" to user,
            "password" to pass,
        )

    /**
     * The three category calls share the CATEGORIES serializer and differ only in the default
     * action; any action whose reply is a category list can be passed in.
     */
    suspend fun liveCategories(u: String, p: String, action: String = "get_live_categories") =
        get(CATEGORIES, PLAYER_API, "username" to u, "password" to p, "action" to action)

    /**
     * Same shape as liveCategories, with the VOD default action.
     */
    suspend fun vodCategories(u: String, p: String, action: String = "get_vod_categories") =
        get(CATEGORIES, PLAYER_API, "username" to u, "password" to p, "action" to action)

    /**
     * Same shape as liveCategories, with the series default action.
     */
    suspend fun seriesCategories(u: String, p: String, action: String = "get_series_categories") =
        get(CATEGORIES, PLAYER_API, "username" to u, "password" to p, "action" to action)

    /**
     * categoryId may be null; the pair is still handed to Http.url, which decides whether an
     * absent category is sent at all. The action parameter lets a caller reuse this call for a
     * different action name with the same shape.
     */
    suspend fun liveStreams(u: String, p: String, categoryId: String?, action: String = "get_live_streams"): List<LiveStream> =
        get(
            ListSerializer(LiveStream.serializer()),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "category_id" to categoryId,
            "action" to action,
        )

    /**
     * meta defaults to 1 and is always sent, unlike categoryId, which may be null.
     */
    suspend fun vodStreams(
        u: String,
        p: String,
        categoryId: String?,
        action: String = "get_vod_streams",
        meta: Int = 1,
    ): List<VodStream> =
        get(
            ListSerializer(VodStream.serializer()),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "category_id" to categoryId,
            "action" to action,
            "meta" to meta,
        )

    suspend fun series(u: String, p: String, categoryId: String?, action: String = "get_series"): List<SeriesItem> =
        get(
            ListSerializer(SeriesItem.serializer()),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "category_id" to categoryId,
            "action" to action,
        )

    /**
     * A blank infoLang is turned into null, the same as not passing one, so "" and whitespace
     * never reach the server as a language. Example: infoLang = "  " sends the same info_lang
     * value as infoLang = null.
     */
    suspend fun seriesInfo(u: String, p: String, seriesId: Long, action: String = "get_series_info", infoLang: String? = null): SeriesInfo =
        get(
            SeriesInfo.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "series_id" to seriesId,
            "action" to action,
            "info_lang" to infoLang?.takeIf { it.isNotBlank() },
        )

    /**
     * Same rule as seriesInfo: a blank infoLang becomes null before it reaches the query.
     */
    suspend fun vodInfo(u: String, p: String, vodId: Long, action: String = "get_vod_info", infoLang: String? = null): VodInfoResponse =
        get(
            VodInfoResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "vod_id" to vodId,
            "action" to action,
            "info_lang" to infoLang?.takeIf { it.isNotBlank() },
        )

    /**
     * limit is passed through unchecked; zero or negative values are left to the server to
     * interpret.
     */
    suspend fun shortEpg(u: String, p: String, streamId: Long, limit: Int, action: String = "get_short_epg"): ShortEpgResponse =
        get(
            ShortEpgResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "stream_id" to streamId,
            "limit" to limit,
            "action" to action,
        )

    /**
     * Same request shape and response type as shortEpg, differing only in the default action, so
     * both decode into ShortEpgResponse.
     */
    suspend fun catchupEpg(u: String, p: String, streamId: Long, limit: Int, action: String = "get_catchup_epg"): ShortEpgResponse =
        get(
            ShortEpgResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "stream_id" to streamId,
            "limit" to limit,
            "action" to action,
        )

    /**
     * hours defaults to 6 and is sent as given; no range is enforced here, so zero or a negative
     * value goes to the server unchanged.
     */
    suspend fun categoryEpg(
        u: String,
        p: String,
        categoryId: String?,
        hours: Int = 6,
        action: String = "get_category_epg",
    ): CategoryEpgResponse =
        get(
            CategoryEpgResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "category_id" to categoryId,
            "hours" to hours,
            "action" to action,
        )

    /**
     * type is optional and may be null; query is sent as given, so an empty query is not filtered
     * out here.
     */
    suspend fun search(u: String, p: String, query: String, type: String? = null, action: String = "get_search"): SearchResponse =
        get(
            SearchResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "query" to query,
            "type" to type,
            "action" to action,
        )

    /** Cross-channel EPG programme search. */
    suspend fun epgSearch(
        u: String,
        p: String,
        query: String,
        action: String = "get_epg_search",
    ): EpgSearchResponse =
        get(
            EpgSearchResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "query" to query,
            "action" to action,
        )

    /** The available sources for one stream. */
    suspend fun streamSources(
        u: String,
        p: String,
        streamId: Long,
        action: String = "get_stream_sources",
    ): StreamSourcesResponse =
        get(
            StreamSourcesResponse.serializer(),
            PLAYER_API,
            "username" to u,
            "password" to p,
            "stream_id" to streamId,
            "action" to action,
        )

    /**
     * XMLTV programme feed for EPG listings, streamed. `lite=1` (the default)
     * asks the server for its stripped-down feed.
     */
    suspend fun xmltv(u: String, p: String, days: Int, lite: Int = 1): HttpStream =
        HttpEngine.stream(
            Http.url(base, "xmltv.php", listOf("username" to u, "password" to p, "days" to days, "lite" to lite))
        )

    /** Metadata of the player bundle (GET). */
    suspend fun bundleMeta(u: String, p: String): BundleMeta =
        get(BundleMeta.serializer(), "api/player-bundle/meta", "username" to u, "password" to p)

    /** The player bundle itself (GET), streamed through [HttpEngine.stream]. */
    suspend fun bundle(u: String, p: String): HttpStream =
        HttpEngine.stream(Http.url(base, "api/player-bundle", listOf("username" to u, "password" to p)))

    /** Streams an arbitrary path under [base] as a raw [HttpStream]. */
    suspend fun raw(url: String): HttpStream = HttpEngine.stream(Http.url(base, url))

    /** Redeems an activation code (POST). */
    suspend fun activate(code: String, label: String?): ActivateResponse =
        post(ActivateResponse.serializer(), "api/activate-code", "code" to code, "device_label" to label)

    /** Requests the account's branding (GET). */
    suspend fun branding(u: String, p: String): BrandResponse =
        get(BrandResponse.serializer(), "api/branding", "username" to u, "password" to p)

    /**
     * The license heartbeat (POST). [ack] echoes a push the device acted on;
     * [ackCapable] declares the pushes this client acts on.
     */
    suspend fun heartbeat(
        u: String,
        p: String,
        streamId: Long,
        device: String,
        ack: String = "",
        ackCapable: String = "1",
    ): HeartbeatResponse =
        post(
            HeartbeatResponse.serializer(),
            "api/heartbeat",
            "username" to u,
            "password" to p,
            "stream_id" to streamId,
            "device" to device,
            "ack" to ack,
            "ack_capable" to ackCapable,
        )

    /** Pushes the app state (POST, form). */
    suspend fun appStateSync(u: String, p: String, state: String): AppStateResponse =
        post(
            AppStateResponse.serializer(),
            "api/app-state/sync",
            "username" to u,
            "password" to p,
            "state" to state,
        )

    /** Reads the app state metadata (POST). */
    suspend fun appStateMeta(u: String, p: String): AppStateMeta =
        post(AppStateMeta.serializer(), "api/app-state/meta", "username" to u, "password" to p)

    /** This login's own active sessions (POST, form). */
    suspend fun myDevices(u: String, p: String): MyDevicesResponse =
        post(MyDevicesResponse.serializer(), "api/my-devices", "username" to u, "password" to p)

    /** Asks the server to kick one of this login's own sessions. */
    suspend fun myDeviceKick(u: String, p: String, sessionId: Long): OkResponse =
        post(
            OkResponse.serializer(),
            "api/my-devices/kick",
            "username" to u,
            "password" to p,
            "session_id" to sessionId,
        )

    /**
     * All of this login's known devices. [deviceCode] identifies the
     * caller's own hardware.
     */
    suspend fun myDevicesAll(u: String, p: String, deviceCode: String): AllDevicesResponse =
        post(
            AllDevicesResponse.serializer(),
            "api/my-devices/all",
            "username" to u,
            "password" to p,
            "device_code" to deviceCode,
        )

    /** Runs one device [action] on the device row [deviceId]. */
    suspend fun myDeviceAction(
        u: String,
        p: String,
        deviceId: Long,
        action: String,
        deviceCode: String,
    ): AllDevicesResponse =
        post(
            AllDevicesResponse.serializer(),
            "api/my-devices/action",
            "username" to u,
            "password" to p,
            "device_id" to deviceId,
            "action" to action,
            "device_code" to deviceCode,
        )

    /** The version hint for this client's [flavour] (plain GET, no auth). */
    suspend fun appVersion(flavour: String = "tv"): AppVersionResponse =
        get(AppVersionResponse.serializer(), "api/app-version", "flavour" to flavour)

    /** The version hint from [url], without query string or auth. */
    suspend fun appVersionAt(url: String): AppVersionResponse =
        get(AppVersionResponse.serializer(), url)

    /** Tells the server this login's stream just stopped (POST); the answer is ignored. */
    suspend fun watchStop(u: String, p: String) {
        // The reply is never decoded, so a malformed or error body cannot throw a decode error
        // here; only a failure inside HttpEngine.postForm itself reaches the caller.
        HttpEngine.postForm(Http.url(base, "api/watch-stop"), listOf("username" to u, "password" to p))
    }

    /** Uploads the player logs: [body] is the log, [meta] its context. */
    suspend fun uploadPlayerLogs(
        u: String,
        p: String,
        body: String,
        meta: String,
    ): PlayerLogsResponse =
        post(
            PlayerLogsResponse.serializer(),
            "api/player-logs",
            "username" to u,
            "password" to p,
            "body" to body,
            "meta" to meta,
        )

    /** Playback report for one tune: the verdict and the measured video facts. */
    suspend fun playReport(
        u: String,
        p: String,
        streamId: Long,
        result: String,
        reason: String,
        width: Int = 0,
        height: Int = 0,
        fps: Int = 0,
        form: String = "",
        how: String = "",
    ): PlayReportResponse =
        post(
            PlayReportResponse.serializer(),
            "api/play-report",
            "username" to u,
            "password" to p,
            "stream_id" to streamId,
            "result" to result,
            "reason" to reason,
            "width" to width,
            "height" to height,
            "fps" to fps,
            "form" to form,
            "how" to how,
        )

    /** The now/next sports snapshot. */
    suspend fun sportsNow(u: String, p: String): SportsNowResponse =
        get(SportsNowResponse.serializer(), "api/sports-now", "username" to u, "password" to p)

    /** The full sports envelope (GET, streamed); [teams] is added only when given. */
    suspend fun sports(u: String, p: String, teams: String? = null): HttpStream =
        HttpEngine.stream(
            Http.url(
                base, "api/sports",
                listOf("username" to u, "password" to p) + listOfNotNull(teams?.let { "teams" to it }),
            )
        )

    /** The popular-content list (GET) for the given [type]. */
    suspend fun popular(type: String, u: String, p: String): PopularResponse =
        get(
            PopularResponse.serializer(),
            "api/popular",
            "type" to type,
            "username" to u,
            "password" to p,
        )

    /** TMDb lookup by type and title (POST, form). */
    suspend fun tmdbLookup(
        u: String,
        p: String,
        type: String,
        title: String,
        lang: String,
    ): TmdbLookupResponse =
        post(
            TmdbLookupResponse.serializer(),
            "api/tmdb-lookup",
            "username" to u,
            "password" to p,
            "type" to type,
            "title" to title,
            "lang" to lang,
        )

    /**
     * Every JSON GET goes through here: the pairs become the query string of a URL built under
     * base, and the response text is decoded with the given serializer. Values may be null
     * (category_id, info_lang, type); how a null pair is written is left to Http.url, so callers
     * pass null rather than an empty string when a field should be omitted or left unset.
     */
    private suspend fun <T> get(serializer: KSerializer<T>, path: String, vararg query: Pair<String, Any?>): T =
        Http.decode(serializer, HttpEngine.getText(Http.url(base, path, query.asList())))

    /**
     * Every JSON POST goes through here: the URL carries only the path and the pairs travel as
     * form fields, so credentials, log bodies and app state stay out of the query string. A
     * response that does not fit the serializer fails in Http.decode rather than yielding a
     * partial object.
     */
    private suspend fun <T> post(serializer: KSerializer<T>, path: String, vararg fields: Pair<String, Any?>): T =
        Http.decode(serializer, HttpEngine.postForm(Http.url(base, path), fields.asList()))
}
