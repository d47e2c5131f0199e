package com.ixtato.player.data

import kotlinx.coroutines.flow.first
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Обрезанная строка; null, если она пустая, «0» или «null». */
private fun clean(x: String?): String? {
    val s = x?.trim() ?: return null
    return s.takeIf { it.isNotEmpty() && it != "0" && !it.equals("null", true) }
}

/** Рейтинг с одной цифрой после точки. Значение больше 10 считается стобалльным и делится на 10;
 *  ноль и меньше — рейтинга нет. */
internal fun cleanRating(x: String?): String? {
    val s = clean(x) ?: return null
    // A comma decimal is accepted: "7,25" becomes 7.25 and prints as "7.3".
    val n = s.replace(',', '.').toDoubleOrNull() ?: return s  // не число — как пришло
    if (n <= 0.0) return null
    // A hundred-point value is scaled down: 85 becomes "8.5"; exactly 10 stays "10.0".
    return "%.1f".format(Locale.US, if (n > 10.0) n / 10.0 else n)
}

/**
 * Home carousel: picks films and series by popularity, interleaves them, and fetches per-title
 * backdrop/blurb details, remembered per profile.
 */
object HomeHero {
    const val COUNT = 5
    const val ROTATE_MS = 10_000L

    // Last picks per profile.
    private val lastPicks = ConcurrentHashMap<String, List<HeroTitle>>()

    // The slot index last shown per profile, together with the pick keys it belongs to.
    // A different pick set invalidates it, so a saved index never points at the wrong title.
    private val lastIndex = ConcurrentHashMap<String, Pair<List<String>, Int>>()

    fun cachedPicks(pid: String): List<HeroTitle> = lastPicks[pid].orEmpty()

    /** Fills the picks for a profile only if none are stored yet; stored picks win. */
    fun seedPicks(pid: String, picks: List<HeroTitle>) {
        // An empty list is never stored, so it cannot block later seeding for that profile.
        if (picks.isNotEmpty()) lastPicks.putIfAbsent(pid, picks)
    }

    fun keepIndex(pid: String, picks: List<HeroTitle>, index: Int) {
        lastIndex[pid] = picks.map { it.key } to index
    }
    fun lastIndex(pid: String, picks: List<HeroTitle>): Int {
        val (keys, i) = lastIndex[pid] ?: return 0
        val current = picks.map { it.key }
        // A stored index counts only for the same keys in the same order and only while it is
        // inside the current list; otherwise the carousel starts at 0.
        return if (keys == current && i in picks.indices) i else 0
    }

    /** Picks films and series by popularity, interleaved film, series, film, … up to COUNT;
     *  either type fills the other's remainder if its source is short. The result is
     *  remembered per profile. */
    suspend fun picks(client: XtreamClient): List<HeroTitle> {
        val movies = PopularRows.titles(client, series = false)
            .map {
                HeroTitle(
                    id = it.id,
                    series = false,
                    name = it.name,
                    poster = client.profile.absoluteUrl(it.icon),
                    ext = it.ext,
                )
            }
        val shows = PopularRows.titles(client, series = true)
            .map { HeroTitle(id = it.id, series = true, name = it.name, poster = client.profile.absoluteUrl(it.icon), ext = "") }
        val out = interleave(movies, shows, COUNT)
        // Unlike seedPicks, this overwrites whatever was stored, including with an empty list.
        lastPicks[client.profile.id] = out
        return out
    }

    /**
     * A non-positive n gives an empty list, and two empty sources also give an empty list.
     */
    internal fun <T> interleave(a: List<T>, b: List<T>, n: Int): List<T> {
        val out = ArrayList<T>(n)
        // Looping to the longer size lets one list fill the remainder; with 1 film, 6 series and n
        // = 5 the result is film, series, series, series, series.
        for (i in 0 until maxOf(a.size, b.size)) {
            // Checking before each add stops at exactly n even when n is odd, so with n = 5 the
            // last item is a film.
            if (out.size >= n) break
            if (i < a.size) out += a[i]
            if (out.size >= n) break
            if (i < b.size) out += b[i]
        }
        return out
    }

    // Detail memo keyed by profile id and title key, bounded to the 24 most recently used entries.
    private val details = object : LinkedHashMap<String, HeroDetails>(16, 0.75f, true) {
        // The map is in access order, so reads refresh an entry, and the 25th insert drops the
        // least recently used one. Every access goes through synchronized(details) because
        // LinkedHashMap is not thread-safe and gets reordered even on reads.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HeroDetails>?) =
            size > 24
    }

    // How long fetched details stay in the content cache: one day.
    private const val DETAILS_TTL_MS = 24 * 60 * 60_000L

    fun cachedDetails(pid: String, t: HeroTitle): HeroDetails? =
        synchronized(details) { details["$pid|${t.key}"] }

    suspend fun details(client: XtreamClient, t: HeroTitle): HeroDetails? {
        val pid = client.profile.id
        cachedDetails(pid, t)?.let { return it }
        // Seed from the local db record, then merge the provider's rich info over it.
        val seeded = runCatching { seed(pid, t) }.getOrNull() ?: HeroDetails()
        // Any failure, including the NoSuchElementException thrown for a missing answer, falls
        // back to the seeded details, which are then not memoised, so the next call tries again.
        val fetched = runCatching {
            Graph.content.cached(
                "$pid:hero:v1:${t.key}", DETAILS_TTL_MS,
                HeroDetails.serializer(),
            ) {
                // Throwing rather than returning null keeps an empty answer out of the content
                // cache for the full TTL.
                ask(client, t) ?: throw NoSuchElementException()
            }
        }.getOrNull() ?: return seeded
        // Only a successful fetch is memoised, keyed by profile and title so profiles never share
        // details.
        return fetched.mergedOver(seeded).also {
            synchronized(details) { details["$pid|${t.key}"] = it }
        }
    }

    /** A complete description whose backdrop is missing is not shown. */
    fun showable(d: HeroDetails?) =
        d == null || !d.complete || !d.backdrop.isNullOrBlank()

    /**
     * Fetch rich backdrop/blurb for one title from the provider's series or VOD info;
     * null when the provider returns no info.
     */
    private suspend fun ask(client: XtreamClient, t: HeroTitle): HeroDetails? {
        return if (t.series) {
            val info = client.seriesInfoCached(t.id).info ?: return null
            HeroDetails(
                client.profile.absoluteUrl(clean(info.backdrop)),
                client.profile.absoluteUrl(clean(info.logo)),
                rating = cleanRating(info.rating),
                year = clean(info.year) ?: clean(info.releaseDate)?.take(4),
                genres = clean(info.genre),
                plot = clean(info.plot),
                certification = clean(info.certification),
                complete = true,
            )
        } else {
            val info = client.vodInfo(t.id).info ?: return null
            HeroDetails(
                client.profile.absoluteUrl(clean(info.backdrop)),
                client.profile.absoluteUrl(clean(info.logo)),
                rating = cleanRating(info.rating),
                year = clean(info.year) ?: clean(info.releaseDate)?.take(4),
                genres = clean(info.genre),
                plot = clean(info.plot),
                certification = clean(info.certification),
                complete = true,
            )
        }
    }

    /** Rating/year/genre/plot from the local db record of the title, if there is one. */
    private suspend fun seed(pid: String, t: HeroTitle): HeroDetails? =
        if (t.series) {
            Graph.localDb.seriesById(pid, t.id)?.let { s ->
                HeroDetails(
                    rating = cleanRating(s.rating),
                    year = clean(s.releaseDate)?.take(4),
                    genres = clean(s.genre),
                    plot = clean(s.plot),
                )
            }
        } else {
            Graph.localDb.vodById(pid, t.id)?.let { v ->
                HeroDetails(
                    rating = cleanRating(v.rating),
                    year = v.year?.takeIf { it > 0 }?.toString(),
                    genres = clean(v.genre),
                    plot = clean(v.plot),
                )
            }
        }

    /**
     * Play queue for a title and the index to start at: a single entry for a movie, or the
     * series' episodes starting from the viewer's watch progress. Null when nothing is playable.
     */
    suspend fun playQueue(
        client: XtreamClient, storePid: String, t: HeroTitle, episodeType: String,
    ): Pair<List<MediaRef>, Int>? {
        if (!t.series) {
            // A non-positive id has no VOD URL, so nothing is playable.
            if (t.id <= 0) return null
            return listOf(
                MediaRef(
                    key = t.key, title = t.name, icon = t.poster,
                    url = client.vodUrl(t.id, t.ext.ifBlank { "mp4" }),
                    type = "movie",
                ),
            ) to 0
        }
        val info = runCatching { client.seriesInfoCached(t.id) }.getOrNull() ?: return null
        val queue = NextEpisode.queue(
            client, t.id, info, cover = t.poster, src = null,
            type = episodeType,
            title = { s, ep ->
                if (episodeType == "episode") ep.realTitle.ifBlank { ep.title }
                else NextEpisode.label(t.name, s, ep)
            },
        )
        // An empty queue gives null instead of an index into nothing.
        if (queue.isEmpty()) return null
        // If reading watch progress fails, it is treated as nothing watched, so playback starts at
        // the first episode.
        val seen = runCatching { Graph.watch.all(Graph.scoped(storePid)).first() }.getOrDefault(emptyMap())
        return queue to startIndex(queue.map { it.key }, seen)
    }

    /**
     * Index of the most recently watched, not hidden key; the one after it if that was
     * finished (capped at the last key). 0 when none of the keys was watched.
     */
    internal fun startIndex(keys: List<String>, seen: Map<String, Progress>): Int {
        var best = -1
        // Long.MIN_VALUE lets the first unhidden entry win even when its timestamp is zero or
        // negative; ties keep the earlier key.
        var bestAt = Long.MIN_VALUE
        keys.forEachIndexed { i, k ->
            val p = seen[k] ?: return@forEachIndexed
            if (!p.hidden && p.at > bestAt) { bestAt = p.at; best = i }
        }
        if (best < 0) return 0
        val p = seen[keys[best]]!!
        // A finished last episode stays on the last index rather than running past the end; with
        // three keys and the finished one at 2, the result is 2.
        return if (p.finished) (best + 1).coerceAtMost(keys.size - 1) else best
    }

}
