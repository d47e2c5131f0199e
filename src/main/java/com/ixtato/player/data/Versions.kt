/*
 * Chooses one version among alternative copies of the same film or series and builds readable
 * labels for languages and audio or subtitle tracks. Rows count as copies of one work when they
 * share a non-blank group key (vg). prefs turns versionPref, audioPref and the device language
 * into an ordered list of uppercase two-letter codes. langRank and better rank rows by that list
 * and then by vr, and best, fold and swapToBest use that ranking to pick rows. The suspend
 * functions read rows from Graph.localDb, treat any failure as no rows, and collapse search hits,
 * popular lists or version pickers to one entry per group.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Episode
import com.ixtato.player.core.net.SearchResponse
import com.ixtato.player.core.net.SearchSeries
import com.ixtato.player.core.net.SearchStream
import com.ixtato.player.core.net.SeriesInfo
import com.ixtato.player.core.net.SeriesInfoMeta
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream

import java.util.Locale

object Versions {

    /**
     * Volatile so a write on one thread is seen by readers on other threads; both are only
     * defaults for prefs, and an empty string means no choice has been made.
     */
    @Volatile var versionPref = ""
    @Volatile var audioPref = ""

    fun prefs(
        version: String = versionPref,
        audio: String = audioPref,
        appLanguage: String = Locale.getDefault().language,
    ): List<String> {
        val app = lgOfIso(appLanguage)
        // An explicit version preference is uppercased but not passed through lgOfIso; when it is
        // blank the app language takes its place.
        val org = version.trim().uppercase().ifEmpty { app } ?: app
        // listOfNotNull drops codes lgOfIso cannot map, and distinct keeps the first position of
        // each. Example: version "", audio "ger", language "de" gives DE, DE, DE, so the result is
        // [DE]; with version "en" it is [EN, DE].
        return listOfNotNull(org, lgOfIso(audio), app).distinct()
    }

    // Bibliographic three-letter codes that Locale does not report as ISO3 languages.
    private val bibliographic = mapOf(
        "ger" to "DE", "fre" to "FR", "dut" to "NL", "chi" to "ZH", "cze" to "CS",
        "gre" to "EL", "per" to "FA", "rum" to "RO", "slo" to "SK", "alb" to "SQ",
        "arm" to "HY", "baq" to "EU", "bur" to "MY", "geo" to "KA", "ice" to "IS",
        "mac" to "MK", "mao" to "MI", "may" to "MS", "tib" to "BO", "wel" to "CY",
        "scc" to "SR", "scr" to "HR",
    )

    /**
     * Built once on first use and keyed by lowercase three-letter code. runCatching skips
     * languages whose isO3Language throws because no three-letter code exists. The bibliographic
     * entries go in last, so they win any clash.
     */
    private val iso3: Map<String, String> by lazy {
        buildMap {
            for (c in Locale.getISOLanguages()) {
                Locale(c).runCatching { isO3Language }.getOrNull()
                    ?.takeIf { it.isNotBlank() }?.let { put(it.lowercase(), c.uppercase()) }
            }
            putAll(bibliographic)
        }
    }

    /**
     * Locale can report Indonesian, Hebrew and Yiddish under the old codes IN, IW and JI. Mapping
     * them to ID, HE and YI keeps comparisons with prefs consistent.
     */
    private fun normal(code: String) = when (code) {
        "IN" -> "ID"
        "IW" -> "HE"
        "JI" -> "YI"
        else -> code
    }

    /**
     * Two-letter input is only uppercased and normalized, and three-letter input is looked up, so
     * "deu" and "ger" both give DE. Null, blank, or input of any other length such as "pt-BR"
     * gives null.
     */
    fun lgOfIso(code: String?): String? {
        val c = code?.trim()?.lowercase().orEmpty()
        return when (c.length) {
            2 -> normal(c.uppercase())
            3 -> iso3[c]?.let(::normal)
            else -> null
        }
    }

    /**
     * A row tagged with a family code matches any preference inside that family. With prefs [HR,
     * EN], lg HR ranks 0, EXYU ranks 1 and EN ranks 2.
     */
    private val families = mapOf("EXYU" to setOf("HR", "SR", "BS", "SH", "ME", "CNR", "MK", "SL"))

    // Exact match ranks even, a match through a language family ranks just after it.
    fun langRank(lg: String?, prefs: List<String>): Int {
        val l = lg?.trim()?.uppercase().orEmpty()
        // A missing language ranks the same as a language that is not in prefs, so both come after
        // every match.
        if (l.isEmpty()) return Int.MAX_VALUE
        prefs.forEachIndexed { i, p ->
            if (l == p) return i * 2
            if (families[l]?.contains(p) == true) return i * 2 + 1
        }
        return Int.MAX_VALUE
    }

    /**
     * Returns null for an empty list. Because better is strict, the first of several fully tied
     * rows stays the pick.
     */
    fun <T> best(rows: List<T>, lg: (T) -> String?, vr: (T) -> Int, prefs: List<String> = prefs()): T? =
        rows.fold<T, T?>(null) { b, r -> if (b == null || better(r, b, lg, vr, prefs)) r else b }

    private fun <T> better(a: T, b: T, lg: (T) -> String?, vr: (T) -> Int, prefs: List<String>): Boolean {
        val ra = langRank(lg(a), prefs); val rb = langRank(lg(b), prefs)
        // The smaller vr wins only when the language ranks are equal.
        return if (ra != rb) ra < rb else vr(a) < vr(b)
    }

    /**
     * Collapses each non-blank group to its best row at the position of the group's first row, and
     * leaves ungrouped rows in place. Example: with prefs [EN], [A(g1, FR), B(no group), C(g1,
     * EN)] becomes [C, B].
     */
    fun <T> fold(rows: List<T>, vg: (T) -> String?, lg: (T) -> String?, vr: (T) -> Int, prefs: List<String> = prefs()): List<T> {
        // When no row has a group, the same list is returned without any ranking.
        if (rows.all { vg(it).isNullOrBlank() }) return rows
        val bestAt = HashMap<String, Int>()
        rows.forEachIndexed { i, r ->
            val g = vg(r)?.takeIf { it.isNotBlank() } ?: return@forEachIndexed
            val b = bestAt[g]
            // The first pass stores the index of the current best row for each group.
            if (b == null || better(r, rows[b], lg, vr, prefs)) bestAt[g] = i
        }
        val out = ArrayList<T>(rows.size)
        val done = HashSet<String>()
        for (r in rows) {
            val g = vg(r)?.takeIf { it.isNotBlank() }
            if (g == null) { out.add(r); continue }
            // getValue cannot fail, because the first pass recorded every non-blank group.
            if (done.add(g)) out.add(rows[bestAt.getValue(g)])
        }
        return out
    }

    /**
     * Unlike fold, this keeps the list's length and order and replaces each grouped row in place
     * with the best row from copies for its group.
     */
    fun <T> swapToBest(
        rows: List<T>,
        copies: Map<String, List<T>>,
        vg: (T) -> String?, id: (T) -> Long,
        lg: (T) -> String?, vr: (T) -> Int,
        prefs: List<String> = prefs(),
    ): List<T> {
        if (copies.isEmpty()) return rows
        return rows.map { r ->
            val g = vg(r)?.takeIf { it.isNotBlank() } ?: return@map r
            val b = best(copies[g].orEmpty(), lg, vr, prefs) ?: return@map r
            // The original row stays unless a different row is strictly better, so ties never
            // swap.
            if (id(b) == id(r) || !better(b, r, lg, vr, prefs)) r else b
        }
    }

    // Trailing copy markers such as " #2", also when followed by an episode tag.
    private val copyNumber = Regex("""\s+#\d+\s*$""")
    /**
     * Removes " #n" only when it is followed by an optional separator and an SxxEyy tag, and the
     * lookahead leaves the tag untouched. Example: "Show #2 - S01E03" becomes "Show - S01E03".
     */
    private val episodeCopyNumber =
        Regex("""\s+#\d+(?=\s*[-–:|]?\s*[Ss]\d{1,3}\s*[Ee]\d{1,3})""")

    /**
     * The copy marker is stripped only for grouped rows. Example: "Film #2" with vg "g" becomes
     * "Film". If stripping would leave a blank name, the original is kept.
     */
    fun displayName(name: String, vg: String?): String =
        if (vg.isNullOrBlank()) name else copyNumber.replace(name, "").ifBlank { name }

    fun episodeTitle(title: String): String = episodeCopyNumber.replace(title, "")

    fun cleanInfo(info: SeriesInfo): SeriesInfo {
        // "work" is passed only as a non-blank group, so that displayName strips the marker from
        // the series name.
        val meta = info.info?.let { it.copy(name = displayName(it.name, "work")) }
        val episodes = info.episodes.mapValues { (_, eps) ->
            eps.map { it.copy(title = episodeTitle(it.title)) }
        }
        return info.copy(info = meta, episodes = episodes)
    }

    /**
     * A Serbian locale with no script is shown in Latin script.
     */
    private fun shownIn(locale: Locale): Locale =
        if (locale.language == "sr" && locale.script.isNullOrBlank()) Locale.forLanguageTag("sr-Latn") else locale

    /**
     * A non-null result from LanguageNames.of is returned as is. Otherwise the name comes from
     * Locale, and a blank name, or one that just echoes the code, falls back to the uppercase
     * code. Blank input gives "".
     */
    fun languageName(lg: String?, locale: Locale = Locale.getDefault()): String {
        val code = lg?.trim().orEmpty()
        if (code.isEmpty()) return ""
        LanguageNames.of(code, locale)?.let { return it }
        val shown = shownIn(locale)
        val name = Locale(code.lowercase()).runCatching { getDisplayLanguage(shown) }.getOrDefault("")
        return if (name.isBlank() || name.equals(code, true)) code.uppercase()
        else name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(shown) else "$it" }
    }

    /**
     * Empty parts are dropped. Example: lg null, vq "HD", vp "DV" gives "HD · DV".
     */
    fun label(lg: String?, vq: String?, vp: String?, locale: Locale = Locale.getDefault()): String =
        listOf(languageName(lg, locale), vq?.trim().orEmpty(), vp?.trim().orEmpty())
            .filter { it.isNotEmpty() }.joinToString(" · ")

    fun label(v: Version, locale: Locale = Locale.getDefault()): String =
        label(v.lg, v.vq, v.vp, locale)

    /**
     * Falls back to the raw input when the code cannot be mapped or has no name.
     */
    fun isoName(iso: String, locale: Locale = Locale.getDefault()): String =
        lgOfIso(iso)?.let { languageName(it, locale) }.orEmpty().ifBlank { iso }

    /**
     * A title or language of "und" counts as absent. The language is cut at '-' or '_', so "en-US"
     * is read as "en". If it cannot be mapped, the title itself is tried as a language name.
     */
    fun trackLabel(title: String?, lang: String?, locale: Locale = Locale.getDefault()): String? {
        val t = title?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", true) }
        val iso = lang?.trim()?.substringBefore('-')?.substringBefore('_')
            ?.takeIf { it.isNotEmpty() && !it.equals("und", true) }
        val code = lgOfIso(iso) ?: t?.let { LanguageNames.codeOf(it) }
        // A name is kept only when it is more than the code itself.
        val name = code?.let { c -> languageName(c, locale).takeIf { it.isNotBlank() && !it.equals(c, true) } }
        // Without a title, the result is the localized name, or null when there is none.
        if (t == null) return name
        if (code != null && name != null) {
            // A title that is just the code or a known name of the language is replaced entirely
            // by the localized name.
            if (t.equals(iso, true) || t.equals(code, true) || LanguageNames.codeOf(t) == code) return name
            var out: String = t
            // Every known name of the language in the title, matched case-insensitively and not
            // touching other letters, is replaced by the localized name. escapeReplacement keeps
            // any '$' or '\' in that name literal.
            for (n in LanguageNames.namesOf(code)) {
                out = Regex("(?<!\\p{L})${Regex.escape(n)}(?!\\p{L})", RegexOption.IGNORE_CASE)
                    .replace(out, Regex.escapeReplacement(name))
            }
            // A result such as "X - [X]", with both halves equal ignoring case, shortens to "X".
            Regex("^(.+?) - \\[(.+)]$").matchEntire(out)?.destructured?.let { (a, b) ->
                if (a.equals(b, true)) return a
            }
            return out
        }
        return t
    }

    /**
     * The first pair, (appLabel, ""), stands for "follow the app language" and stays at the top,
     * while the codes below it are sorted by display name. Codes are uppercased and deduplicated,
     * current is included even when langs lacks it, and a blank current is dropped.
     */
    fun languageChoices(
        langs: List<String>, current: String, appLabel: String,
        locale: Locale = Locale.getDefault(),
    ): List<Pair<String, String>> {
        val codes = (langs + current).map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
        return listOf(appLabel to "") + codes.map { languageName(it, locale) to it }
            .sortedBy { (name, _) -> name.lowercase(locale) }
    }

    /**
     * If the locale's language cannot be mapped, the result is "".
     */
    fun appLanguageName(locale: Locale = Locale.getDefault()) =
        languageName(lgOfIso(locale.language), locale)

    /**
     * Languages that are not in prefs all share the same rank, so the display name then groups
     * them alphabetically. After that come vr and the full label as the final tie-breaks.
     */
    fun sorted(list: List<Version>, prefs: List<String> = prefs(), locale: Locale = Locale.getDefault()) =
        list.sortedWith(
            compareBy(
                { langRank(it.lg, prefs) },
                { languageName(it.lg, locale).lowercase(locale) },
                { it.vr },
                { label(it, locale) },
            )
        )

    /**
     * Only the first row of each streamId is kept, and null lg, vq or vp become "".
     */
    private fun of(rows: List<VodStream>) =
        rows.distinctBy { it.streamId }
            .map { Version(it.streamId, it.name, it.icon, it.ext, it.lg.orEmpty(), it.vq.orEmpty(), it.vp.orEmpty(), it.vr) }

    /**
     * Series have no container extension, so ext is "".
     */
    private fun ofShows(rows: List<SeriesItem>) =
        rows.distinctBy { it.seriesId }
            .map { Version(it.seriesId, it.name, it.cover, "", it.lg.orEmpty(), it.vq.orEmpty(), it.vp.orEmpty(), it.vr) }

    /**
     * Returns an empty list when the stream is missing or has no group, when a query fails, or
     * when fewer than two versions exist, so a single version offers no choice.
     */
    suspend fun ofFilm(pid: String, streamId: Long): List<Version> {
        val stream = runCatching { Graph.localDb.vodById(pid, streamId) }.getOrNull() ?: return emptyList()
        val g = stream.vg?.takeIf { it.isNotBlank() } ?: return emptyList()
        val all = of(runCatching { Graph.localDb.vodVersions(pid, g) }.getOrElse { emptyList() })
        return if (all.size < 2) emptyList() else sorted(all)
    }

    suspend fun ofShow(pid: String, seriesId: Long): List<Version> {
        val item = runCatching { Graph.localDb.seriesById(pid, seriesId) }.getOrNull() ?: return emptyList()
        val g = item.vg?.takeIf { it.isNotBlank() } ?: return emptyList()
        val all = ofShows(runCatching { Graph.localDb.seriesVersions(pid, g) }.getOrElse { emptyList() })
        return if (all.size < 2) emptyList() else sorted(all)
    }

    suspend fun foldSearch(pid: String, r: SearchResponse): SearchResponse {
        if (r.vod.isEmpty() && r.series.isEmpty()) return r
        val films = runCatching { Graph.localDb.vodByIds(pid, r.vod.map { it.streamId }) }.getOrElse { emptyMap() }
        val byId = runCatching { Graph.localDb.seriesByIds(pid, r.series.map { it.seriesId }) }.getOrElse { emptyMap() }
        // Series hits that are not found by id are retried by name.
        val missing = r.series.filter { it.seriesId !in byId }.map { it.name }
        val byName = if (missing.isEmpty()) emptyMap()
        else runCatching { Graph.localDb.seriesByNames(pid, missing) }.getOrElse { emptyMap() }
        val shows = HashMap<Long, SeriesItem>(byId)
        // Name matches are looked up with the hit's name trimmed and lowercased, and they never
        // override an id match.
        for (h in r.series) if (h.seriesId !in shows) byName[h.name.trim().lowercase()]?.let { shows[h.seriesId] = it }
        // When no hit belongs to a group, r is returned unchanged and no version queries run.
        if (films.values.all { it.vg.isNullOrBlank() } && shows.values.all { it.vg.isNullOrBlank() }) return r
        val prefs = prefs()

        val vod = ArrayList<SearchStream>()
        val doneFilms = HashSet<String>()
        for (h in r.vod) {
            val g = films[h.streamId]?.vg?.takeIf { it.isNotBlank() }
            if (g == null) { vod.add(h); continue }
            // Only the first hit of each group is kept, so the result can be shorter than the
            // input.
            if (!doneFilms.add(g)) continue
            val all = runCatching { Graph.localDb.vodVersions(pid, g) }.getOrElse { emptyList() }
            // If the version query is empty or fails, the hit's own row is used instead. getValue
            // is safe here because g came from that row.
            val b = best(all, { it.lg }, { it.vr }, prefs) ?: films.getValue(h.streamId)
            // The hit keeps its position but takes the best row's id and cleaned name. The hit's
            // icon and category fill in when the best row lacks them.
            vod.add(h.copy(
                streamId = b.streamId,
                name = displayName(b.name, g),
                icon = b.icon ?: h.icon,
                isAdult = b.isAdult,
                categoryId = b.categoryId.ifBlank { h.categoryId },
            ))
        }
        val series = ArrayList<SearchSeries>()
        val doneShows = HashSet<String>()
        for (h in r.series) {
            val g = shows[h.seriesId]?.vg?.takeIf { it.isNotBlank() }
            if (g == null) { series.add(h); continue }
            if (!doneShows.add(g)) continue
            val all = runCatching { Graph.localDb.seriesVersions(pid, g) }.getOrElse { emptyList() }
            // Same fallback as for films; shows holds every hit whose group was found.
            val b = best(all, { it.lg }, { it.vr }, prefs) ?: shows.getValue(h.seriesId)
            series.add(h.copy(
                seriesId = b.seriesId,
                name = displayName(b.name, g),
                cover = b.cover ?: h.cover,
                categoryId = b.categoryId.ifBlank { h.categoryId },
            ))
        }
        return r.copy(vod = vod, series = series)
    }

    suspend fun foldPopular(pid: String, titles: List<PopularTitle>, series: Boolean): List<PopularTitle> {
        if (titles.isEmpty()) return titles
        val ids = titles.map { it.id }
        // Only ids whose row has a non-blank group are kept, and any failure gives an empty map,
        // which returns titles unchanged.
        val works = runCatching {
            if (series)
                Graph.localDb.seriesByIds(pid, ids).mapNotNull { (id, s) -> s.vg?.takeIf { it.isNotBlank() }?.let { id to it } }.toMap()
            else
                Graph.localDb.vodByIds(pid, ids).mapNotNull { (id, s) -> s.vg?.takeIf { it.isNotBlank() }?.let { id to it } }.toMap()
        }.getOrElse { emptyMap() }
        if (works.isEmpty()) return titles
        val prefs = prefs()
        val out = ArrayList<PopularTitle>()
        val done = HashSet<String>()
        for (t in titles) {
            val g = works[t.id]
            if (g == null) { out.add(t); continue }
            if (!done.add(g)) continue
            val pick = if (series)
                best(runCatching { Graph.localDb.seriesVersions(pid, g) }.getOrElse { emptyList() }, { it.lg }, { it.vr }, prefs)
                    ?.let { PopularTitle(it.seriesId, it.name, it.cover ?: t.icon, "") }
            else
                best(runCatching { Graph.localDb.vodVersions(pid, g) }.getOrElse { emptyList() }, { it.lg }, { it.vr }, prefs)
                    ?.let { PopularTitle(it.streamId, it.name, it.icon ?: t.icon, it.ext) }
            // When no version is found, the title stays but its copy marker is stripped.
            out.add(pick ?: t.copy(name = displayName(t.name, g)))
        }
        return out
    }

    /**
     * Returns null when episode is not positive or the episode is not in the built queue. The
     * cover prefers the version's icon over the series cover, and the title callback receives the
     * version's name.
     */
    suspend fun episodeQueue(
        client: XtreamClient, to: Version, season: Int, episode: Int,
        src: String?, type: String, title: (String, String, Episode) -> String,
    ): Pair<List<MediaRef>, Int>? {
        if (episode <= 0) return null
        val info = client.seriesInfoCached(to.id)
        val cover = client.profile.absoluteUrl(to.icon) ?: client.profile.absoluteUrl(info.info?.cover)
        val queue = NextEpisode.queue(client, to.id, info, cover, src, type) { s, ep -> title(to.name, s, ep) }
        val at = indexOfEpisode(queue, season, episode)
        return if (at < 0) null else queue to at
    }

    /**
     * A non-positive episode gives -1, the same value as no match.
     */
    fun indexOfEpisode(queue: List<MediaRef>, season: Int, episode: Int): Int {
        if (episode <= 0) return -1
        return queue.indexOfFirst { it.season == season && it.episode == episode }
    }
}
