/*
 * Parses HLS playlist text into either a master list of variants or a media list of segments,
 * resolving every URI against the playlist's own URL. parse picks the master form whenever any
 * #EXT-X-STREAM-INF line appears. Otherwise it walks the tags in order, carrying the latest
 * duration, key and map forward onto each following URI line. best picks a variant, reloadMs
 * derives a refresh delay, and ivFor supplies the default IV for keys that carry none.
 */
package com.ixtato.player.playback

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Tiny HLS parser: master and media playlists, segment keys, fMP4 maps.
 * Not a general-purpose implementation (no multi-keyformat, no byte ranges).
 */
object Hls {

    /**
     * A leading byte-order mark and whitespace are skipped, so the first bytes of a response are
     * enough to test.
     */
    fun looksLikePlaylist(head: String): Boolean = head.trimStart('\uFEFF', ' ', '\r', '\n', '\t').startsWith("#EXTM3U")

    sealed class Playlist {
        data class Master(val variants: List<Variant>) : Playlist()
        data class Media(
            val targetDurationSec: Double,
            val mediaSequence: Long,
            val segments: List<Segment>,
            val ended: Boolean,
        ) : Playlist()
    }

    data class Variant(val uri: String, val bandwidth: Long)

    data class Segment(
        val seq: Long,
        val uri: String,
        val durationSec: Double,
        val key: Key? = null,
        val map: String? = null,
    )

    data class Key(val method: String, val uri: String?, val iv: ByteArray?) {
        /**
         * Leaving iv out still agrees with equals, since equal keys share method and uri; iv is
         * compared by content because arrays otherwise compare by identity.
         */
        override fun hashCode() = method.hashCode() * 31 + (uri?.hashCode() ?: 0)
        override fun equals(other: Any?) =
            other is Key && this.method == other.method && this.uri == other.uri &&
                this.iv.contentEquals(other.iv)
    }

    fun parse(text: String, base: String): Playlist {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            val variants = ArrayList<Variant>()
            // -1 means no STREAM-INF is waiting for its URI, so stray URI lines are ignored; a tag
            // without a numeric BANDWIDTH records 0.
            var pending = -1L
            for (l in lines) {
                when {
                    l.startsWith("#EXT-X-STREAM-INF") -> pending = attr(l, "BANDWIDTH")?.toLongOrNull() ?: 0L
                    !l.startsWith("#") && pending >= 0 -> { variants.add(Variant(resolve(base, l), pending)); pending = -1 }
                }
            }
            return Playlist.Master(variants)
        }
        var target = 0.0; var seq0 = 0L; var ended = false
        // A key or map stays in force for every later segment until a new tag replaces it.
        var curKey: Key? = null; var curMap: String? = null
        var dur = 0.0
        val segs = ArrayList<Segment>()
        for (l in lines) {
            when {
                l.startsWith("#EXT-X-TARGETDURATION:") -> target = l.substringAfter(':').trim().toDoubleOrNull() ?: 0.0
                l.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seq0 = l.substringAfter(':').trim().toLongOrNull() ?: 0L
                l.startsWith("#EXTINF:") -> dur = l.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                l.startsWith("#EXT-X-KEY:") -> {
                    val m = attr(l, "METHOD") ?: "NONE"
                    // A missing METHOD counts as NONE and clears the current key.
                    curKey = if (m == "NONE") null else Key(m, attr(l, "URI")?.let { u -> resolve(base, u) }, attr(l, "IV")?.let { hex(it) })
                }
                l.startsWith("#EXT-X-MAP:") -> curMap = attr(l, "URI")?.let { resolve(base, it) }
                l.startsWith("#EXT-X-ENDLIST") -> ended = true
                // Numbers count up from the media sequence: with 100, the third URI gets 102; dur
                // resets so a URI lacking its own EXTINF gets 0.
                !l.startsWith("#") -> { segs.add(Segment(seq0 + segs.size, resolve(base, l), dur, curKey, curMap)); dur = 0.0 }
            }
        }
        return Playlist.Media(target, seq0, segs, ended)
    }

    /**
     * Returns null for no variants; on equal bandwidth the first listed wins.
     */
    fun best(m: Playlist.Master): Variant? = m.variants.maxByOrNull { it.bandwidth }

    fun reloadMs(p: Playlist.Media, gotNew: Boolean): Long {
        val t = if (p.targetDurationSec > 0) p.targetDurationSec else p.segments.lastOrNull()?.durationSec ?: 4.0
        // Target 6 s gives 6000 ms after new segments and 3000 ms otherwise, always clamped to
        // 1000..10000.
        return (t * 1000 * if (gotNew) 1.0 else 0.5).toLong().coerceIn(1000, 10000)
    }

    /** RFC8216 default IV: segment media-sequence number, big-endian, 16 bytes. */
    fun ivFor(seq: Long): ByteArray = ByteArray(16).also { for (i in 0 until 8) it[15 - i] = (seq ushr (8 * i)).toByte() }

    private fun attr(line: String, name: String): String? {
        // Matches NAME= at line start or after a colon or comma; group 2 holds quoted contents,
        // group 1 an unquoted value up to the next comma.
        val m = Regex("(?:^|[:,])$name=(\"([^\"]*)\"|[^,]*)").find(line) ?: return null
        val v = m.groupValues[2].ifEmpty { m.groupValues[1] }
        return v.ifEmpty { null }
    }

    private fun hex(s: String): ByteArray? {
        val h = s.removePrefix("0x").removePrefix("0X")
        if (h.isEmpty() || h.length > 32) return null
        // Short values are left-padded, so "0x1" becomes fifteen zero bytes then 0x01.
        val padded = h.padStart(32, '0')
        return ByteArray(16) { padded.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Absolute http(s) references pass through; if base doesn't parse as a URL or resolution
     * fails, ref is returned unchanged.
     */
    internal fun resolve(base: String, ref: String): String =
        if (ref.startsWith("http://", true) || ref.startsWith("https://", true)) ref
        else base.toHttpUrlOrNull()?.resolve(ref)?.toString() ?: ref
}
