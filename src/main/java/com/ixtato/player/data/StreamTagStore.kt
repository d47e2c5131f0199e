package com.ixtato.player.data

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Per-stream tags such as user agent and referrer, filed by stream id and by URL. */
object StreamTagStore {
    /** Non-blank key/value pairs of [o], keys lowercased. */
    fun parse(o: JSONObject?): Map<String, String> {
        if (o == null || o.length() == 0) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (k in o.keys()) {
            val v = o.optString(k, "")
            // Lowercasing keys means keys differing only in case collapse, the later one winning.
            if (k.isNotBlank() && v.isNotBlank()) out[k.lowercase()] = v
        }
        return out
    }

    private val byId = ConcurrentHashMap<Long, Map<String, String>>()
    private val byUrl = ConcurrentHashMap<String, Map<String, String>>()

    /** The tag keys, lowercased. */
    const val AUDIO = "audio-track"
    const val SUBTITLE = "subtitle-track"
    const val USER_AGENT = "user-agent"
    const val REFERRER = "http-referrer"

    /** Filed by stream id. Null or empty removes the entry. */
    fun putForId(id: Long, tags: Map<String, String>?) {
        // Ids of 0 or below are ignored, neither stored nor removing anything.
        if (id <= 0) return
        if (tags.isNullOrEmpty()) byId.remove(id) else byId[id] = tags
    }

    /** Filed by URL. Empty removes the entry. */
    fun putForUrl(url: String, tags: Map<String, String>) {
        if (url.isBlank()) return
        if (tags.isEmpty()) byUrl.remove(url) else byUrl[url] = tags
    }

    /** By URL first, then by the id in the URL, then from the local database. */
    fun forUrl(url: String): Map<String, String> {
        if (url.isBlank()) return emptyMap()
        // A URL entry wins over any id entry or database tags for the same stream.
        byUrl[url]?.let { return it }
        // A URL with no readable id gets no tags, even if the database has some.
        val sid = idOf(url) ?: return emptyMap()
        byId[sid]?.let { return it }
        return try {
            Graph.localDb.streamTags(sid)
        } catch (_: Throwable) { emptyMap() }
    }

    /** The stream id in a URL: the `src=` query parameter, else the last path segment
     *  before its extension. */
    fun idOf(url: String): Long? {
        val sidq = url.substringAfter('?', "")
            .split('&').firstOrNull { it.startsWith("src=") }
        sidq?.substringAfter("src=")?.toLongOrNull()?.let { return it }
        // Path form: .../<id>.ext
        return url.substringBefore('?').substringAfterLast('/').substringBefore('.').toLongOrNull()
    }

    /** HTTP headers for [tags]: their User-Agent or [default], and the Referer when set. */
    fun headers(tags: Map<String, String>, default: String): Map<String, String> = buildMap {
        // A blank stored user agent is treated as missing, so the default is sent instead.
        put("User-Agent", tags[USER_AGENT]?.takeIf { it.isNotBlank() } ?: default)
        tags[REFERRER]?.takeIf { it.isNotBlank() }?.let { put("Referer", it) }
    }
}
