package com.ixtato.player.data

import kotlin.collections.setOf

/**
 * M3U playlist parser for the Extended-M3U format.
 *
 * Supported metadata
 * ------------------
 *   #EXTINF:-1 tvg-id="..." tvg-name="..." tvg-logo="..." group-title="...",Display Name
 *   #EXTVLCOPT:http-user-agent=Foo       (VLC extension)
 *   #EXTVLCOPT:http-referrer=https://bar (VLC extension)
 *   URL on the next non-blank line that does not start with '#'
 *
 * Playlist-level tags
 * -------------------
 *   #EXTM3U url-tvg="https://epg.example/epg.xml"
 *   #EXTM3U x-tvg-url="…"
 *
 * The parser is stateless and synchronous. Entries are deduplicated by stream URL.
 */
object M3uParser {

    /**
     * Matches key="value" pairs only. Unquoted values are not captured, and a value cannot contain
     * a double quote.
     */
    private val ATTR = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    /** A single playlist entry, already resolved to a stable [streamId]. */
    data class Entry(
        val streamId: Long,
        val name: String,
        val url: String,
        val logo: String?,
        val group: String,
        val tvgId: String,
        /** True when the URL or group label indicates on-demand media (movies/series). */
        val isVod: Boolean,
    )

    /**
     * Parse the playlist. Per-entry VLC tags (audio/subtitle defaults, plus the
     * `user-agent` / `http-referrer` headers) are stored in [StreamTagStore] keyed by stream URL.
     */
    fun parse(body: String): List<Entry> {
        val out = ArrayList<Entry>()
        val seen = HashSet<String>()
        var name = ""
        var logo: String? = null
        var group = ""
        var tvgId = ""
        var tags: MutableMap<String, String> = HashMap()
        var pending = false

        for (rawLine in body.lineSequence()) {
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val attrs = HashMap<String, String>()
                    for (m in ATTR.findAll(line)) attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
                    // The display name is the text after the first comma that follows the last quoted
                    // attribute, so commas inside attributes or inside the name do not split the name.
                    name = line.substring(ATTR.findAll(line).lastOrNull()?.range?.last?.plus(1) ?: 0)
                        .substringAfter(',', "").trim()
                    logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
                    group = attrs["group-title"]?.trim().orEmpty()
                    tvgId = attrs["tvg-id"]?.trim().orEmpty()
                    // Falls back to tvg-name when nothing follows the comma.
                    if (name.isBlank()) name = attrs["tvg-name"]?.trim().orEmpty()
                    // Capture per-entry VLC tags from EXTINF attributes.
                    tags = HashMap<String, String>().apply {
                        attrs["user-agent"]?.takeIf { it.isNotBlank() }?.let { put("user-agent", it) }
                        (attrs["http-referrer"] ?: attrs["referer"] ?: attrs["referrer"])
                            ?.takeIf { it.isNotBlank() }?.let { put("http-referrer", it) }
                        attrs["audio-track"]?.takeIf { it.isNotBlank() }?.let { put("audio-track", it) }
                        (attrs["subtitle-track"] ?: attrs["sub-track"])
                            ?.takeIf { it.isNotBlank() }?.let { put("subtitle-track", it) }
                    }
                    pending = true
                }
                // This branch must come before the generic '#' skip below, or VLC options would be
                // discarded. Options seen before any #EXTINF are ignored.
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) && pending -> {
                    val opt = line.substringAfter(':')
                    val k = opt.substringBefore('=').trim().lowercase()
                    // When there is no '=', the value is empty and the option is dropped.
                    val v = opt.substringAfter('=', "").trim()
                    if (v.isNotEmpty()) when (k) {
                        "http-user-agent" -> tags["user-agent"] = v
                        "http-referrer", "http-referer" -> tags["http-referrer"] = v
                    }
                }
                // Any other comment or tag is skipped without ending the pending entry, so tags
                // may sit between #EXTINF and its URL.
                line.isEmpty() || line.startsWith("#") -> Unit
                pending -> {
                    val url = line
                    // Only http(s) URLs become entries. A repeated URL keeps its first entry, and
                    // its tags are not stored again.
                    if (url.startsWith("http", ignoreCase = true) && seen.add(url)) {
                        out += Entry(
                            streamId = stableId(url),
                            name = name.ifBlank { "Channel ${out.size + 1}" },
                            url = url,
                            logo = logo,
                            group = group,
                            tvgId = tvgId,
                            isVod = classifyVod(url, group),
                        )
                        StreamTagStore.putForUrl(url, tags)
                    }
                    // The state is reset even when the URL was rejected, so a non-http line
                    // consumes its #EXTINF.
                    name = ""; logo = null; group = ""; tvgId = ""; tags = HashMap()
                    pending = false
                }
            }
        }
        return out
    }

    /** XMLTV guide URL(s) declared in the playlist's `#EXTM3U` header (may be comma-separated). */
    fun guideUrls(body: String): List<String> {
        // Only the first five lines are searched for the header.
        val header = body.lineSequence().take(5).map { it.trim() }
            .firstOrNull { it.startsWith("#EXTM3U", ignoreCase = true) } ?: return emptyList()
        val attrs = HashMap<String, String>()
        for (m in ATTR.findAll(header)) attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
        // Keys are read in this order, and distinct() keeps the first occurrence of each URL.
        return listOf("url-tvg", "x-tvg-url", "tvg-url")
            .flatMap { (attrs[it].orEmpty()).split(',') }
            .map { it.trim() }
            .filter { it.startsWith("http://", true) || it.startsWith("https://", true) }
            .distinct()
    }

    /** Heuristic VOD classifier based on URL extension, URL path and/or group label. */
    private fun classifyVod(url: String, group: String): Boolean {
        val u = url.lowercase().substringBefore('?')
        val ext = u.substringAfterLast('/').substringAfterLast('.', "")
        if (ext in VOD_EXT) return true
        // On-demand paths such as /movie/ or /series/.
        if (u.contains("/movie/") || u.contains("/movies/") || u.contains("/vod/") || u.contains("/series/") || u.contains("/serie/")) return true
        val g = group.lowercase()
        return g.contains("vod") || g.contains("movie") || g.contains("film") || g.contains("series") || g.contains("serie")
    }

    private val VOD_EXT = setOf("mp4", "mkv", "avi", "mov", "m4v", "mpg", "mpeg", "wmv", "flv", "ts.mp4")

    /** FNV-1a 64-bit, masked to a non-negative Long suitable as a stable id. */
    fun stableId(s: String): Long {
        // The 64-bit FNV-1a offset basis, written as a signed literal. The multiply wraps on
        // overflow, which FNV relies on.
        var h = -0x340d631b7bdddcdbL
        for (ch in s) {
            h = h xor ch.code.toLong()
            h = h * 0x100000001b3L
        }
        // Clearing the sign bit keeps ids non-negative. The same URL always gives the same id
        // across runs.
        return h and 0x7FFFFFFFFFFFFFFFL
    }
}
