package com.ixtato.player.data

import com.ixtato.player.R
import java.text.Normalizer

/**
 * Settings-search scoring. Each searchable item is matched against its label, its section,
 * AND a curated synonym blob ([KEYWORDS]), so users can find a toggle by the words they use:
 * buffering / buffer / stutter / stuttering / freeze / loading → Player. Handles stemming
 * ("buffering"), synonyms ("stutter"), umlauts, case and no-hits.
 */
object SettingsSearch {

    /** View id → extra search words that don't appear in the label/section. */
    val KEYWORDS: Map<Int, String> = mapOf(
        // Player hub + playback/decoder tunables
        R.layout.opt_pdec to "player video picture playback",
        R.layout.opt_ptrk to "audio sound subtitles subs captions cc language",

        // Features hub
        R.layout.opt_livetv to "channels numbers logos groups categories sort",
        R.layout.opt_epgdashboard to "epg guide tv guide programme program time",

        // Appearance
        R.layout.opt_ui to "look design colour color theme clock text language",

        // Sources hub
        R.layout.opt_sources to "playlist playlists add code login source m3u xtream",

        // System hub
        R.layout.opt_system to "account subscription expiry expires login username devices connections",

        // Themed keywords the section labels can't carry
        R.layout.opt_pdset to "parental pin lock kids children adult",
        R.layout.opt_pdrec to "recordings record smb nas folder share",
        R.layout.opt_psys to "startup start boot auto update refresh",
        R.layout.opt_padv to "advanced decoder hardware software user agent performance",
        R.layout.opt_pabout to "about version update logs backup support help",

        // Buffering & latency
        R.id.btnPlayerBuffer to "buffering buffer stutter stuttering lag freeze freezing loading cache",
        R.id.btnPlayerChanTimeout to "timeout slow loading tune tuning zapping switch",

        // Picture & video format
        R.id.btnPlayerAspect to "zoom stretch fill fit picture black bars screen size",
        R.id.btnAdvParser to "ts hls m3u8 stream format",
        R.id.btnPlayerAfr to "afr refresh rate 50hz 60hz judder framerate",

        // Stream info
        R.id.btnPlayerStreamInfo to "info quality fps frame rate resolution 4k 1080p audio sound 5.1 stereo corner badges tags hide",
        R.id.btnPlayerQuality to "quality resolution 4k uhd 1080p 720p hd sd data saver bandwidth",

        // FPS smoothing
        R.id.btnPlayerFpsSmooth to "fps frame rate smooth 50 60",

        // Channel behaviour
        R.id.btnPlayerResumeLast to "resume last channel start where left",
        R.id.btnPlayerSkipIntro to "skip intro opening",
        R.id.btnPlayerStillWatching to "still watching are you still there asleep idle pause autoplay next episode stop live connection",

        // Content language
        843 to "language version film movie show series english german deutsch exyu sprache jezik standard default",
        188 to "info language title story plot poster description summary film movie show series translation tmdb sprache jezik langue",

        // Audio language
        R.id.btnPlayerAudLang to "audio language dub dubbing sound track voice",
        R.id.btnPlayerSubLang to "subtitles subs captions cc language off",
        R.id.btnPlayerAudRemember to "remember audio subtitles subs captions track",

        // Subtitles
        R.id.btnPlayerSubSize to "subtitles subs captions cc size font text bigger smaller",
        R.id.btnPlayerAudOut to "passthrough dolby atmos dts surround 5.1 receiver soundbar hdmi audio",

        // Channels setup wizard
        R.id.btnChWzNumbers to "channel numbers",
        R.id.btnChWzLogos to "logos icons",
        R.id.btnChWzBadges to "badges hd fhd 4k fps quality labels",
        R.id.btnChWzSort to "sort order az alphabetical name recent",
        R.id.btnChWzMove to "groups categories hide rename reorder move",

        // Guide time — local vs original clock + manual ±h offset
        R.id.btnPlayerEpgTime to "guide epg time offset shift hour wrong time",
        R.id.btnPlayerEpgDays to "guide epg days keep history past",

        // Appearance (dedicated look hub)
        R.id.btnUiAccent to "colour color theme accent",
        R.id.btnUiGuideAlpha to "transparency opacity see through guide",
        R.id.btnUiOverlayAlpha to "transparency opacity guide channel list",
        R.id.btnUiClock24 to "clock 24h 12h am pm time format",
        R.id.btnUiClockPos to "clock corner time show",
        R.id.btnUiClockAlpha to "clock background opacity",
        R.id.btnUiTextScale to "text size font bigger smaller",
        R.id.btnUiLang to "language english german deutsch app",

        // Startup
        R.id.btnSysStartPage to "start page startup home open",
        R.id.btnSysAutostart to "boot autostart start automatically power",
        R.id.btnSysRefreshOnStart to "refresh update playlist startup sync",

        // Background auto-update
        R.id.btnSysAutoUpdate to "auto update refresh playlist minutes hours check live channels",

        // Advanced player diagnostics
        R.id.btnAdvHwDecoder to "hardware decoding video decoder software black screen",
        R.id.btnAdvAudioHw to "hardware decoding audio decoder no sound",
        R.id.btnAdvLowRam to "low end slow performance old box lag",
        R.id.btnAdvUa to "user agent ua network",

        // Parental
        R.id.btnPdPin to "pin code parental password",
        R.id.btnPdLockUnlock to "pin lock parental password open",
        R.id.btnPdHideAdult to "adult xxx 18 hide parental",
        R.id.btnPdGuide to "locked categories lock pin parental",

        // Recordings
        R.id.btnRecPath to "smb nas network share recordings",
        R.id.btnRecNas to "smb nas network share recordings save",

        // Playlist management + profiles/diagnostics
        R.id.btnActivate to "add playlist code activation",
        R.id.btnAddPlaylist to "add playlist source m3u xtream login",
        R.id.btnProfile to "profiles viewers watchers users manage",
        R.id.btnPlaylist to "refresh reload update playlist channels",
        R.id.btnSysDevices to "devices disconnect connections watching",
        R.id.btnUpdate to "update new version",
        R.id.btnSysUpdate to "update new version check",
        R.id.btnSysBackup to "backup export save file",
        R.id.btnSysRestore to "restore import backup file",
        R.id.btnAboutLogs to "logs support help problem send",
        R.id.btnAboutLogsCopy to "logs copy support",
        R.id.btnAboutCodecReport to "codec report formats device support",
    )

    /** Lowercase, strip diacritics (NFD), fold ß→ss — "ä"→"a", "ß"→"ss", robust compare. */
    fun norm(s: String): String = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace("ß", "ss")

    /**
     * Relevance score for one item: 0 = no match. Every query token must match somewhere
     * (label, keywords, or section header). Label hits outweigh synonym hits, which outweigh
     * section hits; word-boundary hits outweigh mid-word ones.
     */
    fun score(query: String, label: String, section: String, keywords: String = ""): Int {
        // Query and fields pass through the same norm, so "Größe" matches "grosse". Leading or
        // trailing whitespace yields empty pieces, which the filter drops.
        val tokens = norm(query).split(Regex("\\s+")).filter { it.isNotBlank() }
        // A blank or whitespace-only query scores 0 for every item, so rank returns an empty list
        // rather than every item.
        if (tokens.isEmpty()) return 0
        // Label, section and keywords are normalized once per call, outside the token loop. The
        // default empty keywords string never matches, because tokens are never blank.
        val l = norm(label)
        val sec = norm(section)
        val kw = norm(keywords)
        // Scores are summed per token, so a longer query gives larger totals. Totals are only
        // comparable between items ranked for the same query.
        var total = 0
        // The boundary regex is built from the escaped token, so tokens such as "5.1" or "m3u8"
        // match literally and are not read as regex syntax.
        for (t in tokens) {
            // boundary = token starts where the previous char isn't a letter/digit
            val boundary = Regex("(^|[^\\p{L}\\p{N}])" + Regex.escape(t))
            // The branches are ordered by priority. Only the first hit counts for each token, so
            // one token adds between 1 and 7. For example, "buffer stutter" against label "Buffer
            // size" with "stutter" in the keywords scores 7 + 4 = 11.
            total += when {
                // This must come before the boundary check. A label that starts with the token
                // would also match the boundary regex and would otherwise only score 6.
                l.startsWith(t) -> 7          // label starts with it
                // A word start inside the label, e.g. "size" in "buffer size", scores 6.
                boundary.containsMatchIn(l) -> 6
                // A mid-word label hit, e.g. "fer" in "buffer", still outranks any keyword or
                // section hit.
                l.contains(t) -> 5
                // Keywords outrank the section, so a synonym-tagged item beats every item that
                // merely sits in a matching section.
                boundary.containsMatchIn(kw) -> 4
                // A section hit only matters when neither the label nor the keywords contain the
                // token.
                boundary.containsMatchIn(sec) -> 3
                // Mid-word hits in keywords and section are weighted equally at 1, the weakest
                // match.
                kw.contains(t) || sec.contains(t) -> 1
                else -> return 0              // a token without any hit kills the item
            }
        }
        // Reaching this point means every token scored at least 1, so a non-empty query always
        // returns a positive total here.
        return total
    }

    /** Filter + stable secondary sort (earlier list position wins ties). */
    fun <T> rank(
        query: String,
        items: List<T>,
        label: (T) -> String,
        section: (T) -> String,
        keywords: (T) -> String,
    ): List<T> = items
        .mapIndexedNotNull { i, it ->
            val s = score(query, label(it), section(it), keywords(it))
            // Items scoring 0 are dropped. The original index is kept so the sort breaks equal
            // scores by list position, with earlier items first.
            if (s > 0) Triple(it, s, i) else null
        }
        .sortedWith(compareByDescending<Triple<T, Int, Int>> { it.second }.thenBy { it.third })
        .map { it.first }
}
