package com.ixtato.player.data

import com.ixtato.player.core.net.ConnectionProfile
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Persisted connection profile.
 *
 * Each field is written under its own name; @JsonNames also accepts the short keys a–i
 * as aliases when decoding.
 */
@Serializable
data class Profile(
    // `a`="id". Defaults to a random UUID when absent.
    @JsonNames("a") val id: String = UUID.randomUUID().toString(),
    @JsonNames("b") val label: String,
    @JsonNames("c") val host: String,      // primary / portal host (xtream_base when present)
    @JsonNames("d") val username: String,
    @JsonNames("e") val password: String,
    @JsonNames("f") val expiresAt: String? = null,
    // `g`="kind", `h`="m3uUrl" (primary's own source); absent -> xtream / empty.
    @JsonNames("g") val kind: String = "xtream",     // "xtream" | "m3u"
    @JsonNames("h") val m3uUrl: String = "",         // primary M3U playlist URL ("" = none)
    @JsonNames("i") val sources: List<com.ixtato.player.data.PlaylistSource>? = null, // ADDITIONAL playlists merged under this login
) {
    /** Non-null view of [sources]. */
    fun extraSources(): List<PlaylistSource> = sources ?: emptyList()

    /** All playlists merged under this login, primary first then the sources. Each source
     *  becomes a self-contained Profile (host/user/pass/kind/m3uUrl) that reuses its id. */
    fun sourceProfiles(): List<Profile> = buildList {
        // The primary keeps index 0; callers can rely on the first entry being this profile
        // itself.
        add(this@Profile)
        // Source profiles get no expiresAt and no sources of their own, so the list never nests.
        extraSources().forEach { s ->
            add(Profile(
                id = s.id, label = s.label.ifBlank { "Playlist" },
                host = s.host, username = s.username, password = s.password,
                kind = s.kind.ifBlank { "xtream" }, m3uUrl = s.m3uUrl,
            ))
        }
    }

    // True when this profile's primary source is an M3U playlist.
    val isM3u: Boolean get() = kind == "m3u"

    /**
     * Resolve a backend-returned media path to a full URL.
     *
     * A path starting with `/` is joined onto [host]; any other value passes through
     * untouched. Null or blank input yields null.
     */
    fun absoluteUrl(maybeRelative: String?): String? {
        // Trimming happens before the '/' check, so " /x" is still treated as relative.
        val s = maybeRelative?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return if (s.startsWith("/")) host.trimEnd('/') + s else s
    }

    /**
     * Resolve [maybeRelative] and size it for [width]: `/logo-cdn/` URLs get a `?w=` ladder
     * step, `/img?` URLs (for widths on the backdrop ladder) and TMDB CDN URLs are snapped to
     * their tiers; anything else passes through.
     */
    fun logoUrl(maybeRelative: String?, width: Int = LOGO_WIDTH): String? {
        val abs = absoluteUrl(maybeRelative) ?: return null
        // The /logo-cdn/ branch appends "?w=" without checking for an existing query, so a URL
        // that already has one ends up with a second '?'. Width 200 gives ?w=240; 500 gives
        // ?w=320.
        return if (abs.contains("/logo-cdn/")) abs + "?w=" + nearestCdnWidth(width)
        else if (abs.contains("/img?") && width >= IMG_BACKDROP_WIDTHS[0]) imgSized(abs, width)
        else if (abs.contains("image.tmdb.org/t/p/")) tmdbSized(abs, width)
        else abs
    }

    companion object {
        /**
         * Default request width for a LOGO load. The `/logo-cdn/` size-ladder steps are
         * 80/160/240/320.
         */
        const val LOGO_WIDTH: Int = 160

        // CDN size-ladder steps the panel serves (see LOGO_WIDTH notes).
        private val CDN_WIDTHS = intArrayOf(80, 160, 240, 320)
        /**
         * Smallest ladder width >= [want], or the largest step when [want] is beyond the ladder.
         */
        private fun nearestCdnWidth(want: Int): Int = CDN_WIDTHS.firstOrNull { it >= want } ?: CDN_WIDTHS.last()

        /**
         * Request width for a PORTRAIT POSTER; lands on TMDB's `w342` tier.
         */
        const val POSTER_WIDTH: Int = 342

        /**
         * Request width for a still/backdrop; lands on the `w780` tier.
         */
        const val STILL_WIDTH: Int = 780

        // Width ladder of the `/img?` proxy.
        private val IMG_BACKDROP_WIDTHS = intArrayOf(780, 1280, 1920)

        /**
         * Lowers the `w=<n>` query param of an img?-proxied URL to the smallest rung of
         * [IMG_BACKDROP_WIDTHS] >= [want]. URLs without a `w=` param, already at or below
         * that rung, or with [want] beyond the ladder pass through unchanged.
         */
        internal fun imgSized(url: String, want: Int): String {
            // The leading [?&] keeps a parameter such as "bw=" or "maxw=" from matching.
            val m = Regex("([?&])w=(\\d+)").find(url) ?: return url
            val have = m.groupValues[2].toIntOrNull() ?: return url
            // Snap to the ladder: the SMALLEST available tier >= want; beyond the ladder
            // the URL stays as it is.
            val target = IMG_BACKDROP_WIDTHS.firstOrNull { it >= want } ?: return url
            // Only lowers the width, e.g. w=1920 with want 1000 becomes w=780 → no, 1280; w=500
            // with want 1000 stays as is.
            if (have <= target) return url
            // The captured '?' or '&' is put back so the query separator survives; only the first
            // w= match is replaced.
            return url.replaceRange(m.range, m.groupValues[1] + "w=$target")
        }

        /**
         * Width tiers for TMDB images straight from the image CDN (`/t/p/wNNN/…`).
         */
        private val TMDB_WIDTHS = intArrayOf(92, 154, 185, 342, 500, 780, 1280)

        /** CDN path segments are literal (`/t/p/w342/x.jpg`), not query params — rewrite `wNNN`
         *  (or `original`) down to the smallest tier >= [want]. Other segments, or [want]
         *  beyond the ladder, pass through unchanged. */
        internal fun tmdbSized(url: String, want: Int): String {
            val marker = "/t/p/"
            val at = url.indexOf(marker)
            if (at < 0) return url
            val from = at + marker.length
            val to = url.indexOf('/', from)
            // Covers both no '/' after the marker (to is -1) and an empty segment ("/t/p//").
            if (to <= from) return url
            val seg = url.substring(from, to)
            val have: Int
            if (seg == "original") {
                // "original" counts as wider than any tier, so it is always rewritten down when a
                // target exists.
                have = Int.MAX_VALUE
            } else if (seg.startsWith("w")) {
                have = seg.drop(1).takeWhile { it.isDigit() }.toIntOrNull() ?: return url
            } else return url
            // Snap to the ladder (see imgSized): smallest tier >= want, else unchanged.
            val target = TMDB_WIDTHS.firstOrNull { it >= want } ?: return url
            // Tiers only ever go down: a w154 URL asked for at 342 stays w154 rather than being
            // upscaled.
            if (have <= target) return url
            // Only the width segment is swapped; the prefix up to "/t/p/" and everything from the
            // next '/' on are kept, e.g. ".../t/p/original/x.jpg" with want 342 becomes
            // ".../t/p/w342/x.jpg".
            return url.substring(0, from) + "w" + target + url.substring(to)
        }

        /**
         * Episode thumbnail width (16:9 row tile).
         */
        const val EPISODE_ROW_WIDTH: Int = 500
        /**
         * A TMDB image URL (`image.tmdb.org/t/p/wNNN/…`) normalized to the `w780` still.
         * Non-TMDB URLs and non-`wNNN` segments pass through; null or empty input yields null.
         */
        fun sharpStill(url: String?): String? {
            val s = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val marker = "image.tmdb.org/t/p/"
            val at = s.indexOf(marker)
            if (at < 0) return s
            val from = at + marker.length
            val to = s.indexOf('/', from)
            // A missing '/' after the marker (to == -1) or an empty segment leaves the URL
            // unchanged.
            if (to <= from) return s
            val seg = s.substring(from, to)
            // Any all-digit width, even w1280, is forced to w780, so this can raise or lower the
            // size, unlike tmdbSized; "original" is left alone.
            return if (seg.length >= 2 && seg[0] == 'w' && seg.drop(1).all { it.isDigit() }) {
                s.substring(0, from) + "w780" + s.substring(to)
            } else s
        }

        /** Build a profile from a [ConnectionProfile], preferring its xtream_base as host. */
        fun from(p: ConnectionProfile): Profile = Profile(
            label = p.label.ifBlank { "Playlist" },
            host = p.xtream_base.ifBlank { p.host },
            username = p.username,
            password = p.password,
            expiresAt = p.expires_at,
        )
    }
}
