package com.ixtato.player.data

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.AllDevicesResponse
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.AppStateMeta
import com.ixtato.player.core.net.AppStateResponse
import com.ixtato.player.core.net.AppVersionResponse
import com.ixtato.player.core.net.BundleMeta
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.EpgListing
import com.ixtato.player.core.net.EpgSearchHit
import com.ixtato.player.core.net.Handshake
import com.ixtato.player.core.net.HeartbeatResponse
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.MyDevicesResponse
import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.OkResponse
import com.ixtato.player.core.net.PlayReportResponse
import com.ixtato.player.core.net.PopularItem
import com.ixtato.player.core.net.SearchResponse
import com.ixtato.player.core.net.SearchStream
import com.ixtato.player.core.net.SeriesInfo
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.SportsEvent
import com.ixtato.player.core.net.StreamSource
import com.ixtato.player.core.net.UserInfo
import com.ixtato.player.core.net.VodInfoMeta
import com.ixtato.player.core.net.VodInfoResponse
import com.ixtato.player.core.net.VodStream
import com.ixtato.player.core.net.XtreamApi
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Typed access to one Xtream-Codes server, or to an M3U playlist. The browse lists go through the
 * shared content cache (Graph.content).
 */
class XtreamClient(val profile: Profile) {
    /** Dual-mode: true when this profile is an M3U playlist instead of an Xtream panel. */
    val isM3u: Boolean = profile.isM3u
    /** The panel API. In M3U mode it is built on the playlist URL, or on a placeholder when that is blank. */
    internal val api: XtreamApi =
        Net.api(if (isM3u) profile.m3uUrl.ifBlank { "http://localhost" } else profile.host)
    private val u get() = profile.username
    private val p get() = profile.password
    val epg: EpgRepository by lazy { EpgRepository(this) }
    private val pid get() = profile.id

    private val catType = ListSerializer(Category.serializer())
    private val liveType = ListSerializer(LiveStream.serializer())
    private val vodType = ListSerializer(VodStream.serializer())
    private val seriesType = ListSerializer(SeriesItem.serializer())
    private val epgType = MapSerializer(String.serializer(), ListSerializer(EpgItem.serializer()))
    // Categories change rarely.
    private val catTtl = 6 * 60 * 60 * 1000L
    /**
     * One hour for stream lists.
     */
    private val listTtl = 60 * 60 * 1000L
    /**
     * Thirty minutes for category guides.
     */
    private val epgTtl = 30 * 60 * 1000L
    /** In-memory TMDB lookup results, keyed by type|title|lang. */
    private val tmdbCache = ConcurrentHashMap<String, VodInfoMeta>()

    /** A parsed M3U playlist, kept together so all four browse lists are built in one pass. */
    private class M3u(
        val liveCats: List<Category>,
        val vodCats: List<Category>,
        val live: List<LiveStream>,
        val vod: List<VodStream>,
        val urls: Map<Long, String>,
        /** Guide URLs from the playlist. */
        val guideUrls: List<String> = emptyList(),
    )
    @Volatile private var m3uCache: M3u? = null
    @Volatile private var m3uAt = 0L
    /** playable URL by stream id (built from the M3U, or from the stored URL map). */
    @Volatile private var m3uUrls: Map<Long, String>? = null

    suspend fun liveCategories(): List<Category> = if (isM3u) m3u().liveCats else
        Graph.content.cached("$pid:cat:live", catTtl, catType) {
            api.liveCategories(u, p)
        }

    suspend fun vodCategories(): List<Category> = if (isM3u) m3u().vodCats else
        Graph.content.cached("$pid:cat:vod", catTtl, catType) {
            api.vodCategories(u, p)
        }

    suspend fun seriesCategories(): List<Category> = if (isM3u) emptyList() else // M3U has no series API
        Graph.content.cached("$pid:cat:series", catTtl, catType) {
            api.seriesCategories(u, p)
        }

    /**
     * Backup lines are removed before caching, so the stored list already excludes them.
     */
    suspend fun liveStreams(categoryId: String?): List<LiveStream> = if (isM3u) m3u().live.byCat(categoryId) else  // Xtream only: skip backup lines
        Graph.content.cached("$pid:live:$categoryId", listTtl, liveType) {
            api.liveStreams(u, p, categoryId).withoutBackupLines()
        }

    suspend fun vodStreams(categoryId: String?): List<VodStream> = if (isM3u) m3u().vod.byCatVod(categoryId) else
        Graph.content.cached("$pid:vod:$categoryId", listTtl, vodType) {
            api.vodStreams(u, p, categoryId)
        }
    suspend fun series(categoryId: String?): List<SeriesItem> = if (isM3u) emptyList() else
        Graph.content.cached("$pid:series:$categoryId", listTtl, seriesType) {
            api.series(u, p, categoryId)
        }

    /** Episode fetch always hits the network, then reapplies the stored per-account version grouping. */
    suspend fun seriesInfo(seriesId: Long, infoLang: String = ""): SeriesInfo {
        if (isM3u) return SeriesInfo()
        val raw = api.seriesInfo(u, p, seriesId, infoLang = infoLang)
        // Tags are recorded from the cleaned info, so the store sees the same episodes the caller
        // does.
        return versionNames(seriesId, raw).also(::rememberTags)
    }

    /** Apply the stored grouping: when one is stored for this series, the episode names are cleaned. */
    private suspend fun versionNames(seriesId: Long, info: SeriesInfo): SeriesInfo {
        // Only the presence of a stored grouping matters here; a lookup failure is treated the
        // same as none stored and the info is returned unchanged.
        runCatching { Graph.localDb.seriesVg(pid, seriesId) }.getOrNull() ?: return info
        return Versions.cleanInfo(info)
    }

    /** Cached variant for the detail panes — same pattern as the other lists. */
    suspend fun seriesInfoCached(seriesId: Long): SeriesInfo {
        if (isM3u) return SeriesInfo()
        val raw = Graph.content.cached("$pid:seriesinfo:$seriesId", 6 * 60 * 60 * 1000L, SeriesInfo.serializer()) {
            api.seriesInfo(u, p, seriesId)
        }
        return versionNames(seriesId, raw).also(::rememberTags)
    }

    /** Capture per-episode media tags by episode id. */
    private fun rememberTags(info: SeriesInfo) {
        // Episodes whose id is not a number are skipped.
        for (eps in info.episodes.values) for (e in eps) e.id.toLongOrNull()?.let { StreamTagStore.putForId(it, e.tags) }
    }

    suspend fun vodInfo(vodId: Long, infoLang: String = ""): VodInfoResponse = if (isM3u) VodInfoResponse() else
        api.vodInfo(u, p, vodId, infoLang = infoLang)

    suspend fun shortEpg(streamId: Long, limit: Int = 12): List<EpgListing> = if (isM3u) emptyList() else
        api.shortEpg(u, p, streamId, limit).listings
    suspend fun catchupEpg(streamId: Long, limit: Int = 40): List<EpgListing> = if (isM3u) emptyList() else
        api.catchupEpg(u, p, streamId, limit).listings

    /** Whole category EPG → map of streamId -> listings, cached under a v2 key. [maxAgeMs] bounds how old
     *  a stored copy may be before it is refetched. */
    suspend fun categoryEpgRaw(categoryId: String?, hours: Int = 6,
                               maxAgeMs: Long = Long.MAX_VALUE): Map<String, List<EpgItem>> =
        if (isM3u) emptyMap() else Graph.content.cached(epgKey(categoryId), epgTtl, epgType, maxAgeMs) {
            api.categoryEpg(u, p, categoryId, hours).epg
        }

    /** Age of the category's stored EPG copy (null = none yet). */
    fun categoryEpgAgeMs(categoryId: String?): Long? = if (isM3u) null else Graph.content.ageMs(epgKey(categoryId))

    /**
     * The v2 segment keeps these entries apart from any stored under an unversioned key.
     */
    private fun epgKey(categoryId: String?) = "$pid:epg:v2:$categoryId"

    /** Global catalogue search (panel filters across the whole provider). */
    suspend fun search(query: String, type: String? = null): SearchResponse =
        if (isM3u) m3uSearch(query) else api.search(u, p, query, type)

    /** Guide-wide programme search. Never throws: a failure shows up as "no results". */
    suspend fun epgSearch(query: String): List<EpgSearchHit> {
        // Queries shorter than two characters after trimming are not sent to the panel.
        if (isM3u || query.trim().length < 2) return emptyList()
        return try {
            api.epgSearch(u, p, query.trim()).results?.filterNotNull().orEmpty()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Diag.d("search", "guide search FAILED ${e.javaClass.simpleName}: ${e.message}"); emptyList() }
    }

    /** Concurrent-session heartbeat. [ack] = last acknowledged session. */
    suspend fun heartbeat(streamId: Long, device: String, ack: String = ""): HeartbeatResponse =
        if (isM3u) HeartbeatResponse() else api.heartbeat(u, p, streamId, device, ack)

    /** Settings bundle sync: push our settings, get the newest state back. */
    suspend fun appStateSync(state: String): AppStateResponse = api.appStateSync(u, p, state)
    suspend fun appStateMeta(): AppStateMeta = api.appStateMeta(u, p)

    /** "Mes appareils": the account's devices. */
    suspend fun myDevices(): MyDevicesResponse =
        if (isM3u) MyDevicesResponse() else api.myDevices(u, p)

    /** Remove one session from the account, panel-side. */
    suspend fun myDeviceKick(sessionId: Long): OkResponse =
        if (isM3u) OkResponse() else api.myDeviceKick(u, p, sessionId)

    // Device list v2 (one call for the list + per-row actions). Both return an empty response in M3U mode.

    /** [v2] The account's device list. */
    suspend fun myDevicesAll(deviceCode: String): AllDevicesResponse =
        if (isM3u) AllDevicesResponse() else api.myDevicesAll(u, p, deviceCode)

    /** [v2] Run [action] on one device; the response carries the device list. */
    suspend fun myDeviceAction(deviceId: Long, action: String, deviceCode: String): AllDevicesResponse =
        if (isM3u) AllDevicesResponse() else api.myDeviceAction(u, p, deviceId, action, deviceCode)

    /** Which build to update to. */
    suspend fun appVersion(flavour: String = "tv"): AppVersionResponse =
        if (isM3u) AppVersionResponse() else api.appVersion(flavour)

    /** Player-done notification. */
    suspend fun watchStop() { if (!isM3u) api.watchStop(u, p) }

    /** Playback outcome report. */
    suspend fun playReport(
        streamId: Long, result: String, reason: String = "",
        width: Int = 0, height: Int = 0, fps: Int = 0, how: String = "",
    ): PlayReportResponse = if (isM3u) PlayReportResponse(true) else
        api.playReport(u, p, streamId, result, reason, width, height, fps, "desktop", how)

    /** Sports bar events. Empty when the endpoint is absent (404). Shared through [SportsNow]. */
    suspend fun sportsNow(): List<SportsEvent> = if (isM3u) emptyList() else
        SportsNow.get("$pid|$u") {
            // Only a 404 becomes an empty list; other HTTP errors propagate to the caller.
            try { api.sportsNow(u, p).events }
            catch (e: ApiHttpException) { if (e.code() == 404) emptyList() else throw e }
        }

    /** Popularity ranking (cached for [POPULAR_TTL_MS]). Empty in M3U mode and on any failure. */
    suspend fun popular(type: String): List<PopularItem> {
        if (isM3u) return emptyList()
        return try {
            // The cache key includes the username as well as the profile id; a 404 is stored as an
            // empty list, so an absent endpoint is not retried until the TTL ends.
            Graph.content.cached("$pid:popular:v1:$u:$type", POPULAR_TTL_MS, popularType) {
                try {
                    val r = api.popular(type, u, p)
                    if (r.ok) r.items.orEmpty().filterNotNull() else emptyList()
                } catch (e: ApiHttpException) {
                    if (e.code() == 404) emptyList() else throw e
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Diag.d("popular", "$type FAILED ${e.javaClass.simpleName}: ${e.message}"); emptyList() }
    }

    /**
     * TMDB metadata via the panel. Returns null in M3U mode, for a blank title, on failure or when
     * nothing matches.
     */
    val tmdbEnabled: Boolean get() = !isM3u
    suspend fun tmdbLookup(type: String, rawTitle: String, language: String? = null): VodInfoMeta? {
        if (isM3u || rawTitle.isBlank()) return null
        // Without a language from the UI, use the device language.
        val lang = language?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().language.takeIf { it.isNotBlank() }
            ?: "en"
        // The raw title is used untrimmed, so titles differing only in whitespace get separate
        // entries.
        val ck = "$type|${rawTitle}|$lang"
        // Only successful matches are cached, so a miss or failure is retried on the next call.
        tmdbCache[ck]?.let { return it }
        // Best-effort: any failure is logged and treated as no match.
        val meta = runCatching { api.tmdbLookup(u, p, type, rawTitle, lang).meta }
            .onFailure { Diag.d("tmdb", "lookup FAILED ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()
        Diag.d("tmdb", "panel lookup $type '$rawTitle' lang=$lang -> ${if (meta == null) "no match" else "plotLen=${meta.plot?.length ?: 0}"}")
        if (meta == null) return null
        tmdbCache[ck] = meta
        return meta
    }

    // Uncached variants
    suspend fun liveCategoriesFresh() = if (isM3u) m3u().liveCats else api.liveCategories(u, p)
    /**
     * The live list reparses the playlist, while the other fresh M3U variants reuse a copy up to a
     * minute old.
     */
    suspend fun liveStreamsFresh(categoryId: String?) = if (isM3u) m3u(fresh = true).live.byCat(categoryId) else api.liveStreams(u, p, categoryId).withoutBackupLines()
    suspend fun categoryEpgFresh(categoryId: String?, hours: Int = 6): Map<String, List<EpgItem>> =
        if (isM3u) emptyMap() else api.categoryEpg(u, p, categoryId, hours).epg
    suspend fun vodCategoriesFresh() = if (isM3u) m3u().vodCats else api.vodCategories(u, p)
    suspend fun vodStreamsFresh(categoryId: String?) = if (isM3u) m3u().vod.byCatVod(categoryId) else api.vodStreams(u, p, categoryId)
    suspend fun seriesCategoriesFresh() = if (isM3u) emptyList() else api.seriesCategories(u, p)
    suspend fun seriesFresh(categoryId: String?) = if (isM3u) emptyList() else api.series(u, p, categoryId)

    suspend fun handshake(): Handshake {
        // M3U mode reports a synthetic active account without touching the network.
        if (isM3u) return Handshake(UserInfo(1, "Active"))
        // The licence is accepted only after a successful handshake; a failing call throws before
        // it is reached.
        return api.handshake(u, p).also { Graph.licenceRepo.acceptResellerLicence(it.ixtatoLicence) }
    }

    /** First guide source as a stream; an empty stream when there is none. */
    suspend fun xmltvStream(days: Int): InputStream {
        // Only the first source is tried; a null stream from it also yields an empty stream rather
        // than falling through to the next.
        val src = xmltvSources(days).firstOrNull() ?: return ByteArrayInputStream(ByteArray(0))
        return src() ?: ByteArrayInputStream(ByteArray(0))
    }

    suspend fun xmltvSources(days: Int): List<suspend () -> InputStream?> {
        return if (isM3u) {
            // A playlist fetch or parse failure gives no guide sources instead of throwing.
            val guides = runCatching { m3u().guideUrls }.getOrDefault(emptyList())
            guides.map { url -> XtreamClientOpenXmltv(this, url) }
        } else {
            listOf(suspend { api.xmltv(u, p, days).source.inputStream() })
        }
    }

    /** Bundle meta. Null in M3U mode, or on any failure. */
    suspend fun bundleMeta(): BundleMeta? =
        if (isM3u) null else runCatching { api.bundleMeta(u, p) }.getOrNull()

    /** The bundle as a stream; null in M3U mode. */
    suspend fun bundleStream(): InputStream? =
        if (isM3u) null else api.bundle(u, p).source.inputStream()

    /** Multi-source: every source carrying this channel. Empty in M3U mode or on failure. */
    suspend fun streamSources(streamId: Long): List<StreamSource> =
        if (isM3u) emptyList() else runCatching { api.streamSources(u, p, streamId).sources }.getOrNull().orEmpty()

    // Playable URLs
    /** Live play URL. In M3U mode it's the verbatim URL from the playlist (can be any scheme). */
    fun liveUrl(streamId: Long): String = if (isM3u) m3uPlayUrl(streamId) else build("live", streamId, Graph.liveExt)

    /**
     * Live URL the Chromecast gets instead of [liveUrl]: always .m3u8, with a cast marker appended.
     * M3U mode uses the playlist URL as is.
     */
    fun castLiveUrl(streamId: Long): String =
        if (isM3u) m3uPlayUrl(streamId) else withCastMarker(build("live", streamId, "m3u8"))

    /**
     * Appends with "&" when a query is already present, e.g. "x.m3u8?a=1" becomes
     * "x.m3u8?a=1&cast=1".
     */
    private fun withCastMarker(u: String): String = u + (if ('?' in u) "&" else "?") + "cast=1"

    /**
     * Live play URL pinned to one source (`?src=<id>`). In M3U mode sources don't exist.
     */
    fun pinnedLiveUrl(primaryId: Long, srcId: Long): String =
        if (isM3u) liveUrl(primaryId) else liveUrl(primaryId) + "?src=" + srcId

    /** VOD / movie play URL. */
    fun vodUrl(streamId: Long, ext: String): String =
        if (isM3u) m3uPlayUrl(streamId) else build("movie", streamId, ext.ifBlank { "mp4" })

    /** Series episode play URL. */
    fun episodeUrl(episodeId: String, ext: String): String =
        if (isM3u) "" else "${host()}/series/$u/$p/$episodeId.${ext.ifBlank { "mp4" }}"

    /**
     * URL du flux d'archives d'une émission passée (start en epoch ms, durée en minutes).
     * Format Xtream-codes : /timeshift/$u/$p/$dur/$YYYY-MM-dd:HH-mm/$id.$ext
     */
    fun timeshiftUrl(streamId: Long, startMs: Long, durationMin: Int): String {
        if (isM3u) return ""
        // start time is formatted in UTC
        val dateSpec = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(startMs))
        // Duration is raised to at least 1 minute, so 0 or a negative value still gives a valid
        // path segment.
        return "${host()}/timeshift/$u/$p/${durationMin.coerceAtLeast(1)}/$dateSpec/$streamId.${Graph.liveExt}"
    }

    private fun build(type: String, id: Long, ext: String) = "${host()}/$type/$u/$p/$id.$ext"
    private fun host() = profile.host.trimEnd('/')

    // ===== M3U playlist support (dual-mode) =====

    /** Fetch + parse the M3U (cached for a minute), building all four browse lists + the playable-URL map. */
    private suspend fun m3u(fresh: Boolean = false): M3u {
        // The cached playlist is reused only when fresh is false and it was built less than 60 000
        // ms ago; fresh = true always refetches and rebuilds it.
        m3uCache?.takeIf { !fresh && System.currentTimeMillis() - m3uAt < 60_000L }?.let { return it }
        // The body is read whole into memory before parsing, so a very large playlist costs its
        // full text size at once; Gzip.unwrap is applied first so a compressed body parses the
        // same way.
        val body = api.raw(profile.m3uUrl).use { r ->
            Gzip.unwrap(r.source.inputStream()).bufferedReader().readText()
        }
        val built = buildM3u(M3uParser.parse(body), M3uParser.guideUrls(body))
        // All three fields are written together after a successful build; if the fetch or parse
        // throws, the previous cache, timestamp and URL map stay as they were.
        m3uCache = built; m3uAt = System.currentTimeMillis(); m3uUrls = built.urls
        return built
    }

    /** Build the browse lists from parsed entries. */
    private fun buildM3u(entries: List<M3uParser.Entry>, guideUrls: List<String> = emptyList()): M3u {
        val urls = HashMap<Long, String>(entries.size)
        val live = ArrayList<LiveStream>(); val vod = ArrayList<VodStream>()
        val liveCats = LinkedHashMap<String, String>(); val vodCats = LinkedHashMap<String, String>()
        for (e in entries) {
            // A later entry with the same stream id overwrites the earlier URL, while both entries
            // still appear in the browse lists.
            urls[e.streamId] = e.url
            if (e.isVod) {
                // The first group name seen for a category id wins; groups that differ only in
                // case or punctuation collapse into one category.
                val cid = catId(e.group, "movies"); vodCats.putIfAbsent(cid, e.group.ifBlank { "Movies" })
                vod.add(VodStream(0, e.name, e.streamId, e.logo, cid, extOf(e.url), url = e.url))
            } else {
                val cid = catId(e.group, "live"); liveCats.putIfAbsent(cid, e.group.ifBlank { "Live TV" })
                // LiveStream positional ctor: (num,name,streamId,icon,epgChannelId,categoryId,...).
                live.add(LiveStream(live.size + 1, e.name, e.streamId, e.logo, e.tvgId, cid, url = e.url))
            }
        }
        return M3u(liveCats.map { Category(it.key, it.value) }, vodCats.map { Category(it.key, it.value) }, live, vod, urls, guideUrls)
    }

    /** Playable URL for a stream id. Uses the in-memory map, else loads the stored URL map once. */
    private fun m3uPlayUrl(id: Long): String {
        // The stored map is loaded with a blocking call on the caller's thread, only while no
        // playlist has been parsed yet; once m3u() runs, its URL map replaces this one.
        val m = m3uUrls ?: Graph.localDb.playUrlMapBlocking(pid).also { m3uUrls = it }
        // An unknown stream id yields an empty string rather than null, so callers get "" for
        // anything not in the map.
        return m[id].orEmpty()
    }

    /** Client-side search across the parsed playlist (Xtream panels have server-side search). */
    private fun m3uSearch(query: String): SearchResponse {
        /** AND of terms (any order). */
        fun match(terms: List<String>, name: String): Boolean {
            val n = name.lowercase(); return terms.all { n.contains(it) }
        }
        // Splitting on single spaces and dropping blanks means repeated spaces do not produce
        // empty terms, which would otherwise match every name.
        val terms = query.trim().lowercase().split(' ').filter { it.isNotBlank() }
        // Searching never triggers a playlist fetch: with nothing parsed yet the result is empty.
        val c = m3uCache ?: return SearchResponse()
        if (terms.isEmpty()) return SearchResponse()
        // Each kind is capped at 50 hits, taken in playlist order.
        val l = c.live.filter { match(terms, it.name) }.take(50)
            .map { SearchStream(it.streamId, it.name, it.icon) }
        val v = c.vod.filter { match(terms, it.name) }.take(50)
            .map { SearchStream(it.streamId, it.name, it.icon) }
        return SearchResponse(l, v)
    }

    private fun catId(group: String, def: String): String {
        val g = group.trim(); if (g.isBlank()) return def
        // Lowercases and turns every run of characters that are not letters or digits (any script)
        // into one dash, e.g. "Sports & News!" becomes "sports-news"; a group made only of symbols
        // falls back to def.
        return g.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifBlank { def }
    }

    private fun extOf(url: String): String {
        val tail = url.substringBefore('?').substringAfterLast('/')
        val e = tail.substringAfterLast('.', "").lowercase()
        return e.ifBlank { "mp4" }
    }

    private fun List<LiveStream>.byCat(cid: String?) = if (cid == null) this else filter { it.categoryId == cid }
    private fun List<VodStream>.byCatVod(cid: String?) = if (cid == null) this else filter { it.categoryId == cid }

    private companion object {
        /**
         * Three hours for popularity rankings.
         */
        const val POPULAR_TTL_MS = 3 * 60 * 60 * 1000L
        val popularType = ListSerializer(PopularItem.serializer())
    }
}
