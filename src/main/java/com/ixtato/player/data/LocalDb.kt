/*
 * Caches each playlist's catalog in SQLite, keyed by a playlist id, and turns rows back into
 * category, channel, movie, series and programme objects. Sync code fills the tables either
 * wholesale (replaceLive, replaceVod, replaceSeries, importBundle) or by diff (applyLiveDelta,
 * refreshCategory). Each of these runs in one transaction, so a failure leaves the earlier rows in
 * place. Reads resolve "m:"-prefixed merged categories through cat_merge and collapse rows that
 * share a vg through Versions. EPG times are stored unshifted and get Graph.epgOffsetMs added when
 * read, so lookups by wall-clock time subtract that offset first.
 */
package com.ixtato.player.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Type value applyLiveDelta writes for live category rows. Other writers and readers spell out the
 * same "live" literal, so the two must stay equal or live categories would stop being found.
 */
private const val TY_LIVE = "live"

/**
 * Local SQLite index of playlist + EPG content. Reads run on the IO dispatcher.
 */
class LocalDb(context: Context) {
    /**
     * Built on the application context so the long-lived helper does not keep an Activity alive.
     * Every method below opens its readable or writable database from this one helper.
     */
    internal val helper = LocalDbOpenHelper(context.applicationContext)

    companion object {
        // Row cap for name searches in liveStreams, vodStreams and seriesItems. Plain category
        // listings are not capped.
        const val SEARCH_CAP = 300
        // Prefix of a merged category id. The rest of the id is the mk key stored in cat_merge, so
        // "m:abc" selects every cat_id whose mk is "abc".
        const val MERGED = "m:"

        // A null id counts as not merged, so callers can pass the "all items" case straight
        // through.
        fun isMerged(catId: String?): Boolean = catId?.startsWith(MERGED) ?: false
    }

    /**
     * Reads the type's categories in stored sort order. A NULL cat_id or name makes the non-null
     * assertions throw.
     */
    private suspend fun categories(pid: String, type: String): List<Category> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Category>()
        helper.readableDatabase.rawQuery(
            "SELECT cat_id, name FROM categories WHERE playlist_id=? AND type=? ORDER BY sort",
            arrayOf(pid, type)
        ).use { c -> while (c.moveToNext()) out.add(Category(c.getString(0)!!, c.getString(1)!!)) }
        // live stays untouched; other types go through the category merge
        if (type == "live") out else CategoryMerge.apply(out, mergeKeys(pid, type))
    }

    /** cat_id → (key, name) for this list's categories of [type]. Empty
     *  when the lookup fails — callers then show the raw categories unchanged. */
    private fun mergeKeys(pid: String, type: String): Map<String, Pair<String, String>> = try {
        // Maps each cat_id to its (mk, mn) pair. A NULL mk or mn is read as "", so such a row
        // still maps, with an empty key. Any exception from the query yields an empty map rather
        // than failing the category list.
        val out = HashMap<String, Pair<String, String>>()
        helper.readableDatabase.rawQuery(
            "SELECT cat_id, mk, mn FROM cat_merge WHERE playlist_id=? AND type=?",
            arrayOf(pid, type)
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)!!] = (c.getString(1) ?: "") to (c.getString(2) ?: "")
        }
        out
    } catch (e: Exception) {
        // fail open to raw names
        emptyMap()
    }

    /**
     * SQL category filter: a plain `cat_id=?` for a raw id, or — for a
     * `m:`-prefixed merged group — the grouping key's real category ids
     * resolved through `cat_merge`.
     */
    internal fun catFilter(pid: String, type: String, categoryId: String): Pair<String, Array<String>> =
        if (isMerged(categoryId)) {
            " AND cat_id IN (SELECT cat_id FROM cat_merge WHERE playlist_id=? AND type=? AND mk=?)" to
                arrayOf(pid, pid, type, categoryId.removePrefix(MERGED))
        } else {
            " AND cat_id=?" to arrayOf(pid, categoryId)
        }

    /**
     * The three public listings share categories(). Only the vod and series lists pass through
     * CategoryMerge; live lists keep the raw rows.
     */
    suspend fun liveCategories(pid: String) = categories(pid, "live")
    suspend fun vodCategories(pid: String) = categories(pid, "vod")
    suspend fun seriesCategories(pid: String) = categories(pid, "series")

    /** Ids of categories containing at least one catch-up channel. */
    suspend fun catchupCategoryIds(pid: String): Set<String> = withContext(Dispatchers.IO) {
        // tv_archive above zero marks a channel with catch-up. NULL cat_ids are skipped, so the
        // set holds only real ids.
        val out = HashSet<String>()
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT cat_id FROM channels WHERE playlist_id=? AND tv_archive>0",
            arrayOf(pid)
        ).use { c -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
        out
    }

    /**
     * Ids of categories that contain at least one LIVE channel. Plain
     * channels query (no EPG join): a category with channels but no
     * programme data yet is returned too.
     */
    suspend fun liveCategoryIdsWithChannels(pid: String): Set<String> = withContext(Dispatchers.IO) {
        // Live categories are never merged, so these are raw cat_ids that can be compared directly
        // with the ids from liveCategories().
        val out = HashSet<String>()
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT cat_id FROM channels WHERE playlist_id=?",
            arrayOf(pid)
        ).use { c -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
        out
    }

    /** SQL suffix + bind value for a name-substring filter; null = no query. */
    private fun likeFilter(query: String?): Pair<String, String>? {
        // Blank or whitespace-only queries count as no query. Backslash is escaped first so the
        // escapes then added for % and _ are not doubled. For example, "50%_off" binds as
        // "%50\%\_off%", which matches those characters literally anywhere in the name.
        val q = query?.trim().orEmpty()
        return if (q.isEmpty()) null
        else " AND name LIKE ? ESCAPE '\\'" to "%${q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
    }

    /**
     * A non-blank query overrides categoryId and searches the whole playlist, capped at
     * SEARCH_CAP. Otherwise a non-null categoryId filters by exact cat_id, with no merged-id
     * resolution, and null returns every channel. Results come in stored sort order.
     */
    suspend fun liveStreams(pid: String, categoryId: String?, query: String? = null): List<LiveStream> = withContext(Dispatchers.IO) {
        val out = mutableListOf<LiveStream>()
        val sb = StringBuilder(
            "SELECT stream_id, name, icon, num, quality, fps, tv_archive, archive_days, cat_id, is_adult, url, audio_channels " +
            "FROM channels WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val binds = when {
            like != null -> { sb.append(like.first); arrayOf(pid, like.second) }
            categoryId != null -> { sb.append(" AND cat_id=?"); arrayOf(pid, categoryId) }
            else -> arrayOf(pid)
        }
        sb.append(" ORDER BY sort")
        // cap the search result set
        if (like != null) sb.append(" LIMIT ").append(SEARCH_CAP)
        helper.readableDatabase.rawQuery(sb.toString(), binds).use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the SELECT list above, not the constructor order. NULL
                // text falls back to empty strings, while icon stays nullable.
                out.add(LiveStream(
                    num = c.getInt(3),
                    name = c.getString(1) ?: "",
                    streamId = c.getLong(0),
                    icon = c.getString(2),
                    categoryId = c.getString(8) ?: "",
                    tvArchive = c.getInt(6),
                    tvArchiveDuration = c.getInt(7),
                    quality = c.getString(4) ?: "",
                    fps = c.getDouble(5),
                    isAdult = c.getInt(9),
                    url = c.getString(10) ?: "",
                    audioChannels = c.getInt(11)
                ))
            }
        }
        out
    }

    /**
     * Assembles streamId → programmes sorted by start from the flat `epg` table.
     */
    suspend fun liveEpg(pid: String): Map<Long, List<Programme>> = withContext(Dispatchers.IO) {
        // Rows arrive ordered by start, so appending keeps each channel's list sorted without a
        // later sort. The whole playlist's guide is loaded in one pass.
        val out = HashMap<Long, MutableList<Programme>>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, start, stop, title FROM epg WHERE playlist_id=? ORDER BY start",
            arrayOf(pid)
        ).use { c ->
            while (c.moveToNext()) {
                val sid = c.getLong(0)
                out.getOrPut(sid, ::ArrayList).add(
                    // apply the user's guide time-shift while building
                    Programme(
                        title = c.getString(3) ?: "",
                        description = "",
                        startMs = c.getLong(1) + Graph.epgOffsetMs,
                        stopMs = c.getLong(2) + Graph.epgOffsetMs
                    )
                )
            }
        }
        out
    }

    /**
     * EPG slice for ONE set of channels — the live EPG grid's guide. Pulled
     * from the LOCAL db (the cached guide is already on device; the stream
     * URL is untouched), so the grid paints instantly and works offline.
     * Capped at [GUIDE_WINDOW] hours back / forward and ordered so callers
     * bucket by start. Same time-shift + flat shape as [liveEpg]. A channel
     * with no rows in range comes back as an empty list (caller renders it
     * with no blocks, matching the API path).
     *
     * IN-list is chunked: SQLite caps bound parameters (999 on older
     * builds), so a category with more channels is split across queries.
     */
    suspend fun epgForChannels(pid: String, streamIds: List<Long>): Map<Long, List<Programme>> =
        withContext(Dispatchers.IO) {
            val out = HashMap<Long, MutableList<Programme>>()
            val nowMs = System.currentTimeMillis()
            // lo and hi are wall-clock bounds compared against stored start and stop. A programme
            // is kept when it overlaps the window at all: it ends after lo and starts before hi.
            val lo = nowMs - Graph.GUIDE_WINDOW_BACK_MS
            val hi = nowMs + Graph.GUIDE_WINDOW_FWD_MS
            val db = helper.readableDatabase
            // Ids are de-duplicated and sent in batches of 500, so one query binds at most 503
            // values: the playlist id, 500 ids and two bounds. For example, 1200 ids run as
            // batches of 500, 500 and 200.
            for (batch in streamIds.distinct().chunked(500)) {
                val ph = batch.joinToString(",") { "?" }
                db.rawQuery(
                    "SELECT stream_id, start, stop, title FROM epg " +
                        "WHERE playlist_id=? AND stream_id IN ($ph) " +
                        "AND stop > ? AND start < ? ORDER BY start",
                    arrayOf(pid) + batch.map { it.toString() }.toTypedArray() + arrayOf(lo.toString(), hi.toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        out.getOrPut(c.getLong(0), ::ArrayList).add(
                            Programme(
                                title = c.getString(3) ?: "",
                                description = "",
                                startMs = c.getLong(1) + Graph.epgOffsetMs,
                                stopMs = c.getLong(2) + Graph.epgOffsetMs
                            )
                        )
                    }
                }
            }
            // Only channels with at least one row in the window get a key in the returned map.
            out
        }

    // Title of the programme currently on air for every channel of the playlist that has EPG.
    suspend fun liveEpgNow(pid: String): Map<Long, String> = withContext(Dispatchers.IO) {
        // Current time shifted by the user's EPG offset.
        val now = (Graph.nowMs() - Graph.epgOffsetMs).toString()
        // now is converted from displayed time back to stored time, because stored rows carry no
        // offset. With an offset of 3600000 at clock 10000000, rows covering 6400000 match.
        val map = HashMap<Long, String>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, title FROM epg WHERE playlist_id=? AND start<=? AND stop>?",
            arrayOf(pid, now, now)
        ).use { c ->
            while (c.moveToNext()) {
                val sid = c.getLong(0)
                // When rows overlap at that instant, the first one the cursor returns wins. The
                // query has no ORDER BY, so SQLite decides which row that is.
                if (!map.containsKey(sid)) map[sid] = c.getString(1) ?: ""
            }
        }
        map
    }

    // Current-programme info for the given channel ids.
    suspend fun liveEpgNow(pid: String, ids: Collection<Long>): EpgNow =
        withContext(Dispatchers.IO, LocalDbReadNowOnAir(ids, this, pid))

    // The first channels of a category (at most cap), paired with a count.
    suspend fun liveCategoryHead(pid: String, categoryId: String?, cap: Int, hideAdult: Boolean): Pair<List<LiveStream>, Int> =
        withContext(Dispatchers.IO, LocalDbReadLiveCategoryHead(categoryId, hideAdult, this, cap, pid))

    // The first movies of a category (at most cap), paired with a count.
    suspend fun vodCategoryHead(pid: String, categoryId: String?, cap: Int, hideAdult: Boolean, hidden: Set<Long> = emptySet()): Pair<List<VodStream>, Int> =
        withContext(Dispatchers.IO, LocalDbReadVodCategoryHead(categoryId, pid, this, hideAdult, hidden, cap))

    // The first series of a category (at most cap), paired with a count.
    suspend fun seriesCategoryHead(pid: String, categoryId: String?, cap: Int, hidden: Set<Long> = emptySet()): Pair<List<SeriesItem>, Int> =
        withContext(Dispatchers.IO, LocalDbReadSeriesCategoryHead(categoryId, pid, this, hidden, cap))

    // SQL clause excluding the given ids from a column; empty when there are none.
    internal fun notIn(col: String, ids: Set<Long>): String =
        if (ids.isEmpty()) "" else " AND $col NOT IN (${ids.joinToString(",")})"

    // Counts the works whose best version is not shown (hidden, or adult while adult content is
    // masked) although another of their copies is.
    internal fun <T> droppedWorks(
        db: SQLiteDatabase, table: String, where: String, args: Array<String>, hidden: Set<Long>,
        hideAdult: Boolean, read: (Cursor) -> T, id: (T) -> Long, vg: (T) -> String?,
        lg: (T) -> String?, vr: (T) -> Int, adult: (T) -> Boolean
    ): Int {
        // A copy counts as visible when its id is not in hidden and it is not adult while
        // hideAdult is set.
        fun visible(r: T): Boolean = id(r) !in hidden && !(hideAdult && adult(r))

        // Series rows are keyed by series_id; the other tables by stream_id.
        val idCol = if (table == "series") "series_id" else "stream_id"
        // Rows with a NULL or blank vg are ungrouped and never form a work.
        val hasWork = " AND vg IS NOT NULL AND TRIM(vg)<>''"
        val works = LinkedHashSet<String>()
        // Works with at least one hidden copy.
        if (hidden.isNotEmpty()) {
            // hidden ids are inlined as numbers, so args stays exactly the binding array that
            // where was built for.
            db.rawQuery(
                "SELECT DISTINCT vg FROM $table WHERE playlist_id=?$where$hasWork AND $idCol IN (${hidden.joinToString(",")})",
                args
            ).use { c ->
                while (c.moveToNext()) c.getString(0)?.let { works.add(it) }
            }
        }
        // Movie works that mix adult and non-adult copies.
        if (hideAdult && table == "vod") {
            // A group qualifies when its largest is_adult is 1 and its smallest is not, so some
            // copies are adult and some are not. NULL counts as 0 on both sides.
            db.rawQuery(
                "SELECT vg FROM vod WHERE playlist_id=?$where$hasWork GROUP BY vg HAVING MAX(COALESCE(is_adult,0))=1 AND MIN(COALESCE(is_adult,0))<>1",
                args
            ).use { c ->
                while (c.moveToNext()) c.getString(0)?.let { works.add(it) }
            }
        }
        // Only works that could lose their shown copy are re-read, so with nothing hidden and no
        // mixed groups the count is 0 without further queries.
        if (works.isEmpty()) return 0
        val cols = if (table == "series") "series_id, name, cover, cat_id, vg, lg, vq, vp, vr" else
            "stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr"
        var dropped = 0
        // Chunks of 400 keep the vg placeholders plus where's own arguments below SQLite's
        // bound-parameter limit.
        for (chunk in works.toList().chunked(400)) {
            val copies = ArrayList<T>()
            db.rawQuery(
                "SELECT $cols FROM $table WHERE playlist_id=?$where " +
                        "AND vg IN (${chunk.joinToString(",") { "?" }}) ORDER BY sort",
                args + chunk
            ).use { c ->
                while (c.moveToNext()) copies.add(read(c))
            }
            // A work counts once when the copy Versions.best picks is not visible but some other
            // copy is. A work whose best copy is hidden and one other copy is visible adds 1. A
            // work whose copies are all hidden adds nothing.
            copies.groupBy(vg).values.forEach { all ->
                val shown = Versions.best(all, lg, vr) ?: return@forEach
                if (!visible(shown)) {
                    if (all.any { visible(it) }) dropped++
                }
            }
        }
        return dropped
    }

    // Number of works: every ungrouped row plus each distinct version group.
    internal fun countWorks(table: String, where: String, args: Array<String>): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(CASE WHEN vg IS NULL OR TRIM(vg)='' THEN 1 ELSE 0 END), 0), " +
                    "COUNT(DISTINCT CASE WHEN vg IS NULL OR TRIM(vg)='' THEN NULL ELSE vg END) " +
                    "FROM $table WHERE playlist_id=?$where",
            args
        ).use { c -> if (c.moveToFirst()) c.getInt(0) + c.getInt(1) else 0 }

    // The rows sharing a version group with a head item that are not in the head themselves,
    // in sort order. Queried in chunks to keep the number of bound parameters small.
    internal fun <T> otherCopies(
        db: SQLiteDatabase, table: String, where: String, args: Array<String>,
        head: List<T>, vg: (T) -> String?, id: (T) -> Long, read: (Cursor) -> T
    ): List<T> {
        // Distinct, non-blank version groups of the head.
        val works = head.mapNotNull(vg).filter { it.isNotBlank() }.distinct()
        // Without a grouped head row there is nothing to expand, so no query runs.
        if (works.isEmpty()) return emptyList()
        // Ids already in the head, so copies the head already shows are not returned twice.
        val have = head.mapTo(HashSet(), id)
        val cols = if (table == "series") "series_id, name, cover, cat_id, vg, lg, vq, vp, vr" else
            "stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr"
        val others = ArrayList<T>()
        // Head rows come back from the query too, and the have check drops them.
        for (chunk in works.chunked(400)) {
            db.rawQuery(
                "SELECT $cols FROM $table WHERE playlist_id=?$where " +
                        "AND vg IN (${chunk.joinToString(",") { "?" }}) ORDER BY sort",
                args + chunk
            ).use { c ->
                while (c.moveToNext()) {
                    val r = read(c)
                    if (id(r) !in have) others.add(r)
                }
            }
        }
        return others
    }

    // Movie tile from a row; the version columns start at index 7.
    internal fun vodTile(c: Cursor) = VodStream(
        name = c.getString(1) ?: "", streamId = c.getLong(0), icon = c.getString(2),
        categoryId = c.getString(4) ?: "", ext = c.getString(3) ?: "mp4",
        isAdult = c.getInt(5), url = c.getString(6) ?: ""
    ).withVersion(c, 7)

    // Series tile from a row; the version columns start at index 4.
    internal fun seriesTile(c: Cursor) = SeriesItem(
        c.getString(1) ?: "", c.getLong(0), c.getString(2), c.getString(3) ?: ""
    ).withVersion(c, 4)

    // Stream id to play url, for the channels and movies of one playlist.
    fun playUrlMapBlocking(pid: String): Map<Long, String> {
        // Runs on the caller's thread. Channels are read before vod, so a stream_id found in both
        // tables ends up with the vod url. Rows with an empty url are skipped, and a NULL url
        // fails the url<>'' test as well.
        val map = HashMap<Long, String>()
        val db = helper.readableDatabase
        for (table in arrayOf("channels", "vod")) {
            db.rawQuery(
                "SELECT stream_id, url FROM $table WHERE playlist_id=? AND url<>''", arrayOf(pid)
            ).use { c -> while (c.moveToNext()) map[c.getLong(0)] = c.getString(1)!! }
        }
        return map
    }

    /** `null` → every VOD of the playlist; a real catId → that category; `"m:<key>"` → a
     *  merged category. [query] → a title search across the whole playlist, capped at
     *  300 rows. With [fold], title versions are folded into one entry each. */
    suspend fun vodStreams(
        pid: String,
        categoryId: String?,
        query: String? = null,
        fold: Boolean = true,
    ): List<VodStream> = withContext(Dispatchers.IO) {
        // Flow: build the filter, read rows in sort order, drop repeated stream_ids, then
        // optionally fold versions and, for merged categories only, swap in the best copies.
        val out = ArrayList<VodStream>()
        val sql = StringBuilder(
            "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, plot, year, rating, genre, vg, lg, vq, vp, vr FROM vod " +
                "WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val args: Array<String>
        if (like != null) {
            sql.append(like.first)
            args = arrayOf(pid, like.second)
        } else if (categoryId != null) {
            // catFilter returns the complete binding array, playlist id included. For "m:abc" it
            // is (pid, pid, "vod", "abc"), feeding the outer playlist_id and the subquery's
            // playlist_id, type and mk. For a raw id it is (pid, id).
            val (clause, a) = catFilter(pid, "vod", categoryId); sql.append(clause); args = a
        } else args = arrayOf(pid)
        sql.append(" ORDER BY sort")
        // The cap is applied after ORDER BY, so a search keeps the first 300 matches in sort
        // order.
        if (like != null) sql.append(" LIMIT ").append(SEARCH_CAP)
        helper.readableDatabase.rawQuery(sql.toString(), args).use { c ->
            while (c.moveToNext()) {
                out.add(vodRow(c))
            }
        }
        // One row per stream_id.
        val distinct = out.distinctBy { it.streamId }
        // Rows sharing a stream_id keep only the first in sort order. With fold off, that
        // de-duplicated list is the result.
        if (!fold) return@withContext distinct
        // Folding keys on vg and is given lg and vr to choose between the copies of one title.
        val mapped = Versions.fold(distinct, { it.vg }, { it.lg }, { it.vr })
        // Only a merged category (not a search) swaps folded titles for their best copies.
        if (like != null || categoryId == null) return@withContext mapped
        // Reached only for a category listing. A raw category returns the folded list; a merged
        // one swaps each entry for its best copy across the playlist.
        if (!isMerged(categoryId)) return@withContext mapped
        bestCopiesVod(pid, mapped)
    }

    /**
     * Column order matches the vodStreams and bestCopiesVod SELECTs, with the five version columns
     * starting at index 11. A NULL year stays null instead of becoming 0.
     */
    private fun vodRow(c: Cursor) = VodStream(
        streamId = c.getLong(0), name = c.getString(1) ?: "", icon = c.getString(2),
        categoryId = c.getString(4) ?: "", isAdult = c.getInt(5),
        url = c.getString(6) ?: "", ext = c.getString(3) ?: "mp4",
        plot = c.getString(7),
        year = if (c.isNull(8)) null else c.getInt(8),
        rating = c.getString(9),
        genre = c.getString(10),
    ).withVersion(c, 11)

    // For every title group (vg) in [rows], collects the playlist's copies outside hidden
    // categories that are no more adult than the row itself, then lets Versions pick the
    // best copy per row.
    internal suspend fun bestCopiesVod(
        pid: String, rows: List<VodStream>,
    ): List<VodStream> {
        // keys maps each non-blank vg to the is_adult of the last row carrying it. That value
        // becomes the adult ceiling for replacement copies of that group.
        val keys = HashMap<String, Int>()
        for (r in rows) {
            val g = r.vg ?: continue
            if (g.isNotBlank()) keys[g] = r.isAdult
        }
        // With no grouped rows there is nothing to swap, and the input comes back as is.
        if (keys.isEmpty()) return rows
        // Read once, before the chunk loop, so every chunk filters against the same set.
        val disabled = hiddenCategories(pid, "vod")
        val brothers = HashMap<String, MutableList<VodStream>>()
        // Groups are queried in chunks of 400 bound parameters.
        for (b in keys.keys.toList().chunked(400)) {
            helper.readableDatabase.rawQuery(
                "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, plot, year, rating, genre, vg, lg, vq, vp, vr " +
                    "FROM vod WHERE playlist_id=? AND vg IN (${b.joinToString(",") { "?" }}) " +
                    "ORDER BY sort",
                arrayOf(pid) + b,
            ).use { c -> while (c.moveToNext()) {
                val v = vodRow(c)
                val g = v.vg ?: continue
                // Copies in hidden categories cannot replace a row. This includes the source
                // categories of a hidden merged category.
                if (v.categoryId in disabled) continue
                // A copy more adult than its row is skipped. For a row with is_adult 0, only
                // is_adult 0 copies qualify; a row with is_adult 1 accepts both.
                if (v.isAdult > (keys[g] ?: 0)) continue
                brothers.getOrPut(g) { ArrayList() }.add(v)
            } }
        }
        return Versions.swapToBest(rows, brothers, { it.vg }, { it.streamId }, { it.lg }, { it.vr })
    }

    // Hidden category ids of the playlist, plus every source category of a hidden merged one.
    private suspend fun hiddenCategories(pid: String, type: String): Set<String> {
        // Any failure reading the preferences yields no hidden categories. This includes an empty
        // flow, which makes first() throw.
        val hidden = runCatching { Graph.groups.prefs(pid).first().hidden }.getOrDefault(emptySet())
        if (hidden.isEmpty()) return emptySet()
        val out = HashSet<String>(hidden)
        // mergeKeys gives cat_id to (mk, mn). A source category is added when "m:" plus its mk is
        // hidden, so hidden "m:abc" adds every cat_id whose mk is "abc".
        mergeKeys(pid, type).forEach { (cat, key) ->
            if (hidden.contains("m:" + key.first)) out.add(cat)
        }
        return out
    }

    /** Every copy of the title group [vg] in the playlist, in sort order. */
    suspend fun vodVersions(pid: String, vg: String): List<VodStream> = withContext(Dispatchers.IO) {
        // The version columns start at index 7. plot, year, rating and genre are not selected, so
        // those fields keep their defaults.
        val out = ArrayList<VodStream>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr FROM vod WHERE playlist_id=? AND vg=? ORDER BY sort",
            arrayOf(pid, vg),
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    VodStream(
                        streamId = c.getLong(0), name = c.getString(1) ?: "", icon = c.getString(2),
                        categoryId = c.getString(4) ?: "", isAdult = c.getInt(5),
                        url = c.getString(6) ?: "", ext = c.getString(3) ?: "mp4",
                    ).withVersion(c, 7)
                )
            }
        }
        out
    }

    /** Distinct language codes indexed across VOD and series, most common first. */
    suspend fun versionLanguages(): List<String> = withContext(Dispatchers.IO) {
        // Counts are taken per table after upper-casing, then summed across both tables. Five "en"
        // movies and two "EN" series give one "EN" entry counted 7. Codes that are blank after
        // trimming are dropped. The query spans every playlist.
        val out = ArrayList<String>()
        helper.readableDatabase.rawQuery(
            "SELECT l, SUM(n) AS n FROM (" +
                "SELECT UPPER(lg) AS l, COUNT(*) AS n FROM vod WHERE lg IS NOT NULL AND lg <> '' GROUP BY UPPER(lg) UNION ALL " +
                "SELECT UPPER(lg) AS l, COUNT(*) AS n FROM series WHERE lg IS NOT NULL AND lg <> '' GROUP BY UPPER(lg)" +
                ") GROUP BY l ORDER BY n DESC", null).use { c ->
            while (c.moveToNext()) c.getString(0)?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
        out
    }

    /** All series of one version group, in stored sort order. */
    suspend fun seriesVersions(pid: String, vg: String): List<SeriesItem> = withContext(Dispatchers.IO) {
        // Version columns start at index 4. Details such as plot and year are not read here.
        val out = ArrayList<SeriesItem>()
        helper.readableDatabase.rawQuery(
            "SELECT series_id, name, cover, cat_id, vg, lg, vq, vp, vr FROM series " +
                "WHERE playlist_id=? AND vg=? ORDER BY sort", arrayOf(pid, vg)).use { c ->
            while (c.moveToNext()) {
                out.add(SeriesItem(c.getString(1) ?: "", c.getLong(0), c.getString(2),
                    c.getString(3) ?: "").withVersion(c, 4))
            }
        }
        out
    }

    /**
     * Runs the lookup block on IO, handing it this LocalDb and the playlist id. The by-id and
     * by-name lookups below follow the same pattern.
     */
    suspend fun seriesByIds(pid: String, ids: Collection<Long>): Map<Long, SeriesItem> =
        withContext(Dispatchers.IO, LocalDbReadSeriesByIds(ids, this, pid))

    suspend fun seriesByNames(pid: String, names: Collection<String>): Map<String, SeriesItem> =
        withContext(Dispatchers.IO, LocalDbReadSeriesByNames(names, this, pid))

    suspend fun vodByIds(pid: String, ids: Collection<Long>): Map<Long, VodStream> =
        withContext(Dispatchers.IO, LocalDbReadVodByIds(ids, this, pid))

    /**
     * A missing row gives null. cat_id and is_adult are not selected, so the result carries the
     * fixed constructor values there. year is null when the column is NULL.
     */
    suspend fun vodById(pid: String, id: Long): VodStream? = withContext(Dispatchers.IO) {
        helper.readableDatabase.rawQuery(
            "SELECT name, icon, ext, url, plot, year, rating, genre, vg, lg, vq, vp, vr FROM vod " +
                "WHERE playlist_id=? AND stream_id=? LIMIT 1", arrayOf(pid, id.toString())).use { c ->
            if (!c.moveToFirst()) null else VodStream(0, c.getString(0) ?: "", id, c.getString(1),
                "", c.getString(2) ?: "mp4", "", 0.0, 0, c.getString(3) ?: "",
                c.getString(4), c.getInt(5).takeUnless { c.isNull(5) },
                c.getString(6), c.getString(7)).withVersion(c, 8)
        }
    }

    /**
     * Other movies in the same category as the given stream, leaving out its own version
     * group. Adult titles are only included when the anchor itself is adult. Twice the
     * limit is read before folding versions and capping to the limit.
     */
    suspend fun relatedVod(pid: String, streamId: Long, limit: Int = 20): List<VodStream> = withContext(Dispatchers.IO) {
        // Reads the anchor's category, adult flag and vg first, then lists its category neighbours
        // in sort order.
        val db = helper.readableDatabase
        val (catId, isAdult, ownVg) = db.rawQuery(
            "SELECT cat_id, is_adult, vg FROM vod WHERE playlist_id=? AND stream_id=? LIMIT 1",
            arrayOf(pid, streamId.toString())).use {
            // A missing anchor row returns an empty list, as does an anchor with a NULL or empty
            // category.
            if (it.moveToFirst()) Triple(it.getString(0), it.getInt(1), it.getString(2)) else null
        } ?: return@withContext emptyList()
        if (catId.isNullOrEmpty()) return@withContext emptyList()
        val out = ArrayList<VodStream>()
        var sql = "SELECT stream_id, name, icon, ext, is_adult, url, vg, lg, vq, vp, vr FROM vod " +
            "WHERE playlist_id=? AND cat_id=? AND stream_id<>?"
        // Non-adult anchors see only is_adult=0 rows. Adult anchors see both kinds.
        if (isAdult == 0) sql += " AND is_adult=0"
        // Twice the limit is read because folding can shrink the list. limit 20 reads up to 40
        // rows before folding and take(20).
        sql += " ORDER BY sort LIMIT ${limit * 2}"
        db.rawQuery(sql, arrayOf(pid, catId, streamId.toString())).use { c ->
            while (c.moveToNext()) out.add(VodStream(
                streamId = c.getLong(0), name = c.getString(1) ?: "",
                icon = c.getString(2), categoryId = catId,
                ext = c.getString(3) ?: "mp4", isAdult = c.getInt(4),
                url = c.getString(5) ?: "").withVersion(c, 6))
        }
        // Copies of the anchor's own vg are left out. An anchor with a blank vg excludes nothing.
        val own = ownVg?.takeIf { it.isNotBlank() }
        Versions.fold(out.distinctBy { it.streamId }
            .filter { own == null || it.vg != own }, { it.vg }, { it.lg }, { it.vr }).take(limit)
    }

    /**
     * Returns null when the channel is unknown or its cat_id is NULL.
     */
    suspend fun liveChannelCategory(pid: String, streamId: Long): String? =
        withContext(Dispatchers.IO) {
            helper.readableDatabase.rawQuery("SELECT cat_id FROM channels WHERE playlist_id=? AND stream_id=? LIMIT 1",
                arrayOf(pid, streamId.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }

    /** Live streams of playlist [pid] by id. */
    suspend fun liveByIds(pid: String, ids: Collection<Long>): Map<Long, LiveStream> =
        withContext(Dispatchers.IO, LocalDbReadChannelsByIds(ids, this, pid))

    /**
     * year is stored as an integer and returned as text, so a stored 1999 becomes "1999", and NULL
     * stays null. cat_id is not selected.
     */
    suspend fun seriesById(pid: String, seriesId: Long): SeriesItem? = withContext(Dispatchers.IO) {
        helper.readableDatabase.rawQuery(
            "SELECT name, cover, plot, year, rating, genre, vg, lg, vq, vp, vr FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) SeriesItem(seriesId = seriesId, name = it.getString(0).orEmpty(), cover = it.getString(1), plot = it.getString(2), year = if (it.isNull(3)) null else it.getInt(3).toString(), rating = it.getString(4), genre = it.getString(5)).withVersion(it, 6) else null }
    }

    /** Version group tag (vg) of one series, or null when it is missing or blank. */
    suspend fun seriesVg(pid: String, seriesId: Long): String? = withContext(Dispatchers.IO) {
        // A missing row also returns null, the same as a blank vg.
        helper.readableDatabase.rawQuery(
            "SELECT vg FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) it.getString(0)?.takeIf { v -> v.isNotBlank() } else null }
    }

    /** Series from the same category as [seriesId], without its own version group, folded by
     *  version and cut to [limit]. */
    suspend fun relatedSeries(pid: String, seriesId: Long, limit: Int = 20): List<SeriesItem> = withContext(Dispatchers.IO) {
        // Same shape as relatedVod, but no adult filter is applied. Up to twice the limit is read
        // before folding.
        val db = helper.readableDatabase
        val anchor = db.rawQuery(
            "SELECT cat_id, vg FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
        val catId = anchor?.first
        // No anchor row, or an anchor with no category, means no related list.
        if (catId.isNullOrEmpty()) return@withContext emptyList()
        val out = ArrayList<SeriesItem>()
        val sql = "SELECT series_id, name, cover, vg, lg, vq, vp, vr FROM series WHERE playlist_id=? AND cat_id=? AND series_id<>? ORDER BY sort LIMIT " + limit * 2
        db.rawQuery(sql, arrayOf(pid, catId, seriesId.toString())).use { c ->
            while (c.moveToNext()) out.add(SeriesItem(seriesId = c.getLong(0), name = c.getString(1).orEmpty(), cover = c.getString(2), categoryId = catId).withVersion(c, 3))
        }
        // Series sharing the anchor's non-blank vg are excluded, so other copies of the same show
        // never appear as related.
        val own = anchor?.second?.takeIf { it.isNotBlank() }
        Versions.fold(
            out.distinctBy { it.seriesId }.filter { own == null || it.vg != own },
            { it.vg }, { it.lg }, { it.vr },
        ).take(limit)
    }

    /** Series of playlist [pid], filtered by [query] (which overrides [categoryId]) or by
     *  [categoryId], de-duplicated by series id and, when [fold] is set, folded by version. */
    suspend fun seriesItems(pid: String, categoryId: String?, query: String? = null, fold: Boolean = true): List<SeriesItem> = withContext(Dispatchers.IO) {
        // Same flow as vodStreams: a query overrides the category, results are capped at
        // SEARCH_CAP, and only a merged-category listing gets best copies swapped in.
        val out = ArrayList<SeriesItem>()
        val sql = StringBuilder("SELECT series_id, name, cover, cat_id, plot, year, rating, genre, vg, lg, vq, vp, vr FROM series WHERE playlist_id=?")
        val lf = likeFilter(query)
        // For the category case, catFilter supplies the full binding array, playlist id included.
        val args = if (lf != null) { sql.append(lf.first); arrayOf(pid, lf.second) }
        else if (categoryId != null) { val (f, a) = catFilter(pid, "series", categoryId); sql.append(f); a }
        else arrayOf(pid)
        sql.append(" ORDER BY sort")
        // Search results are capped.
        if (lf != null) sql.append(" LIMIT ").append(SEARCH_CAP)
        helper.readableDatabase.rawQuery(sql.toString(), args).use { c -> while (c.moveToNext()) out.add(seriesRow(c)) }
        // Rows sharing a series_id keep the first one in sort order.
        val rows = out.distinctBy { it.seriesId }
        if (!fold) rows
        else {
            // Collapses the versions of one show into a single card.
            val folded = Versions.fold(rows, { it.vg }, { it.lg }, { it.vr })
            // In a merged category, copies of one show are collapsed to one best card.
            if (lf == null && isMerged(categoryId)) bestCopiesSeries(pid, folded) else folded
        }
    }

    /** Maps one row of the [seriesItems] SELECT to a [SeriesItem]. */
    private fun seriesRow(c: android.database.Cursor): SeriesItem =
        SeriesItem(seriesId = c.getLong(0), name = c.getString(1).orEmpty(), cover = c.getString(2),
            categoryId = c.getString(3).orEmpty(), plot = c.getString(4),
            year = if (c.isNull(5)) null else c.getInt(5).toString(), rating = c.getString(6),
            genre = c.getString(7)).withVersion(c, 8)

    // A source can cycle several exact copies through one portal series identity. Library identity remains the
    // portal vg, but each family chooses the best complete copy instead of displaying different physical files.
    suspend fun bestCopiesSeries(pid: String, rows: List<SeriesItem>): List<SeriesItem> {
        // Unlike bestCopiesVod, there is no adult test; only copies in hidden categories are
        // excluded. Without any non-blank vg the input comes back unchanged.
        val works = rows.mapNotNull { item -> item.vg?.takeIf(String::isNotBlank) }.distinct()
        if (works.isEmpty()) return rows
        val hidden = hiddenCategories(pid, "series")
        val copies = HashMap<String, MutableList<SeriesItem>>()
        // Each chunk binds at most 401 values: the playlist id plus up to 400 vg keys.
        works.chunked(400).forEach { chunk ->
            helper.readableDatabase.rawQuery("""
                SELECT series_id, name, cover, cat_id, plot, year, rating, genre, vg, lg, vq, vp, vr
                FROM series WHERE playlist_id=? AND vg IN (${chunk.joinToString(",") { "?" }})
                ORDER BY sort
            """.trimIndent(), arrayOf(pid, *chunk.toTypedArray())).use { c ->
                while (c.moveToNext()) {
                    val item = seriesRow(c)
                    val key = item.vg ?: continue
                    // Copies arrive in sort order, so each group's list keeps that order for
                    // swapToBest.
                    if (item.categoryId !in hidden) copies.getOrPut(key) { mutableListOf() }.add(item)
                }
            }
        }
        return Versions.swapToBest(rows, copies, { it.vg }, { it.seriesId }, { it.lg }, { it.vr })
    }

    /** Full tag map for a single stream, from the stream_tags side table; empty when it is missing or unreadable. */
    fun streamTags(id: Long): Map<String, String> {
        // Runs on the caller's thread and looks up by stream_id alone, without the playlist id.
        // Any exception while reading or parsing the stored JSON gives an empty map.
        return try {
            helper.readableDatabase.rawQuery(
                "SELECT tags FROM stream_tags WHERE stream_id=? LIMIT 1", arrayOf(id.toString())
            ).use { c -> if (c.moveToFirst()) StreamTagStore.parse(org.json.JSONObject(c.getString(0))) else emptyMap() }
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * Returns 0 when markSynced has never run for the playlist. Otherwise it is the
     * System.currentTimeMillis value markSynced last wrote.
     */
    fun lastSync(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT synced_at FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }
    /**
     * True as soon as one channel row exists, so an empty live list reads as no data.
     */
    fun hasChannels(pid: String): Boolean =
        helper.readableDatabase.rawQuery("SELECT 1 FROM channels WHERE playlist_id=? LIMIT 1", arrayOf(pid)).use { c -> c.moveToFirst() }

    /** The catalog version stored for the playlist, read straight from sync_meta. */
    fun catalogVersion(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT catalog_version FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /**
     * Returns 0 both when no sync_meta row exists and when markSynced created the row without an
     * entitlement version.
     */
    fun entitlementVersion(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT entitlement_version FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    // ---- epg (per-channel) ----
    suspend fun liveEpgFor(pid: String, streamId: Long): List<Programme> = withContext(Dispatchers.IO) {
        val out = ArrayList<Programme>()
        // The floor is wall-clock minus two hours, compared straight against stored stop times. At
        // most 40 programmes are returned in start order, each shifted by the offset.
        val floor = Graph.nowMs() - 2 * 3600_000L  // skip rows that ended more than 2h ago
        helper.readableDatabase.rawQuery("SELECT start, stop, title FROM epg WHERE playlist_id=? AND stream_id=? AND stop>=? ORDER BY start LIMIT 40",
            arrayOf(pid, streamId.toString(), floor.toString())).use { c ->
            while (c.moveToNext()) out.add(Programme(c.getString(2) ?: "", "", c.getLong(0) + Graph.epgOffsetMs, c.getLong(1) + Graph.epgOffsetMs))
        }
        out
    }
    /** The channel's stored EPG, up to 400 programmes. Unlike [liveEpgFor] it is not limited to a near window. */
    suspend fun channelEpgAll(pid: String, streamId: Long): List<Programme> = withContext(Dispatchers.IO) {
        // Returns at most the first 400 rows by start, including past ones, each shifted by the
        // offset.
        val out = ArrayList<Programme>()
        helper.readableDatabase.rawQuery("SELECT start, stop, title FROM epg WHERE playlist_id=? AND stream_id=? ORDER BY start LIMIT 400",
            arrayOf(pid, streamId.toString())).use { c ->
            while (c.moveToNext()) out.add(Programme(c.getString(2) ?: "", "", c.getLong(0) + Graph.epgOffsetMs, c.getLong(1) + Graph.epgOffsetMs))
        }
        out
    }
    /** Whether a cached programme of the channel ends at or after [untilMs]. */
    suspend fun hasFreshEpg(pid: String, streamId: Long, untilMs: Long): Boolean = withContext(Dispatchers.IO) {
        // untilMs is in displayed time, so the offset is removed before comparing with stored
        // stop. With offset 3600000 and untilMs 10000000, any row stopping at or after 6400000
        // counts.
        val serverMs = untilMs - Graph.epgOffsetMs
        helper.readableDatabase.rawQuery("SELECT 1 FROM epg WHERE playlist_id=? AND stream_id=? AND stop>=? LIMIT 1",
            arrayOf(pid, streamId.toString(), serverMs.toString())).use { c -> c.moveToNext() }
    }

    // Stores one channel's fetched programmes on the IO dispatcher.
    suspend fun upsertEpgFor(pid: String, streamId: Long, programmes: List<Programme>) {
        // The write itself lives in the block object, which gets this LocalDb, the playlist id and
        // the stream id.
        withContext(Dispatchers.IO, LocalDbReplaceStreamEpg(programmes, this, pid, streamId))
    }

    // Merges a background EPG fetch into the cache on the IO dispatcher.
    suspend fun mergeFreshEpg(pid: String, fresh: Map<Long, List<Programme>>) {
        withContext(Dispatchers.IO, LocalDbMergeFreshEpg(fresh, this, pid))
    }

    /**
     * Deletes and refills the playlist's whole guide in one transaction, so an exception leaves
     * the old guide intact. Other playlists' rows are untouched.
     */
    suspend fun replaceEpg(pid: String, epgRaw: Map<String, List<EpgItem>>) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("epg", "playlist_id=?", arrayOf(pid))
            for ((sidStr, items) in epgRaw) {
                // Keys that are not numeric stream ids are skipped
                val sid = sidStr.toLongOrNull() ?: continue
                // EPG times arrive in seconds and are stored in milliseconds
                for (it in items) db.insert("epg", null, ContentValues().apply {
                    put("playlist_id", pid); put("stream_id", sid)
                    put("start", it.start * 1000L); put("stop", it.stop * 1000L); put("title", it.title)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        Unit
    }

    /**
     * olderThanMs is compared with stored stop times, which carry no offset. Rows stopping exactly
     * at the bound are kept.
     */
    suspend fun pruneEpg(pid: String, olderThanMs: Long): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.delete("epg", "playlist_id=? AND stop<?", arrayOf(pid, olderThanMs.toString()))
        Unit
    }

    /**
     * Replaces live categories, channels and the guide together in one transaction. List positions
     * become sort, so the first category and the first channel each get 0. vod and series rows are
     * left alone.
     */
    suspend fun replaceLive(pid: String, cats: List<Category>, streams: List<LiveStream>, epgRaw: Map<String, List<EpgItem>>) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("categories", "playlist_id=? AND type='live'", arrayOf(pid))
            db.delete("channels", "playlist_id=?", arrayOf(pid))
            db.delete("epg", "playlist_id=?", arrayOf(pid))
            cats.forEachIndexed { i, c -> db.insert("categories", null, ContentValues().apply {
                put("playlist_id", pid); put("type", "live"); put("cat_id", c.id); put("name", c.name); put("sort", i) }) }
            streams.forEachIndexed { i, s -> db.insert("channels", null, ContentValues().apply {
                put("playlist_id", pid); put("cat_id", s.categoryId); put("stream_id", s.streamId); put("name", s.name)
                put("icon", s.icon); put("num", s.num); put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration); put("sort", i); put("tvg_id", s.epgChannelId)
                put("is_adult", s.isAdult)
                put("url", s.url)
            }) }
            // Same guide conversion as replaceEpg: keys that are not numeric ids are skipped, and
            // times are multiplied by 1000.
            for ((sidStr, items) in epgRaw) {
                val sid = sidStr.toLongOrNull() ?: continue
                for (it in items) db.insert("epg", null, ContentValues().apply {
                    put("playlist_id", pid); put("stream_id", sid)
                    put("start", it.start * 1000L); put("stop", it.stop * 1000L); put("title", it.title)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        Unit
    }

    /**
     * Several channels may share a tvg_id, so each id maps to a list. NULL and empty tvg_ids are
     * left out.
     */
    suspend fun tvgToStreamIds(pid: String): Map<String, List<Long>> = withContext(Dispatchers.IO) {
        val out = HashMap<String, MutableList<Long>>()
        helper.readableDatabase.rawQuery(
            "SELECT tvg_id, stream_id FROM channels WHERE playlist_id=? AND tvg_id IS NOT NULL AND tvg_id<>''",
            arrayOf(pid)
        ).use { c ->
            while (c.moveToNext()) out.getOrPut(c.getString(0)!!) { mutableListOf() }.add(c.getLong(1))
        }
        out
    }

    suspend fun replaceEpgFromXmltv(pid: String, body: InputStream): Int = importXmltv(pid, body, clearFirst = true)

    /** Заменяет EPG плейлиста по списку источников XMLTV. Недоступные или сбойные источники пропускаются;
     *  clearFirst снимает старые программы только до первого успешного импорта, дальше данные добавляются. */
    suspend fun replaceEpgFromXmltvAll(pid: String, sources: List<suspend () -> InputStream?>): Int {
        // The first successful import clears the old guide and later ones append. If source A
        // fails and B and C succeed, B clears, C appends, and the total is B's rows plus C's.
        var total = 0
        var cleared = false
        for (src in sources) {
            // A source that throws or returns null is skipped without touching the guide.
            val stream = runCatching { src() }.getOrNull() ?: continue
            // cleared flips only after an import succeeds, so a source failing mid-import does not
            // count as the clearing one. Its own transaction rolls back, including its delete.
            runCatching { importXmltv(pid, stream, clearFirst = !cleared) }.getOrNull()?.let { n ->
                cleared = true
                total += n
            }
        }
        return total
    }

    /**
     * Needs the tvg ids stored by a live import. With none, the body is closed and the old guide
     * is kept.
     */
    private suspend fun importXmltv(pid: String, body: InputStream, clearFirst: Boolean) = withContext(Dispatchers.IO) {
        val mapping = tvgToStreamIds(pid)
        if (mapping.isEmpty()) { body.close(); return@withContext 0 }
        var inserted = 0
        val db = helper.writableDatabase
        db.beginTransaction()
        var stmt: android.database.sqlite.SQLiteStatement? = null
        try {
            // Deletion runs inside the same transaction as the inserts, so a parse failure
            // restores the previous guide.
            if (clearFirst) db.delete("epg", "playlist_id=?", arrayOf(pid))
            val ins = db.compileStatement(
                "INSERT INTO epg(playlist_id, stream_id, start, stop, title) VALUES(?,?,?,?,?)"
            )
            stmt = ins
            // The parser callback gives tvg id, start, end and title, which are stored as given,
            // without the times-1000 used for epgRaw. Each programme is inserted once per channel
            // sharing its tvg id, so inserted can exceed the number of programmes.
            EpgXmltv.parse(body) { tvg, s, e, title ->
                val ids = mapping[tvg] ?: return@parse
                for (sid in ids) {
                    ins.clearBindings()
                    ins.bindString(1, pid); ins.bindLong(2, sid); ins.bindLong(3, s); ins.bindLong(4, e); ins.bindString(5, title)
                    ins.executeInsert(); inserted++
                }
            }
            db.setTransactionSuccessful()
        } finally { stmt?.close(); db.endTransaction() }
        inserted
    }

    /**
     * Rakendab uue live-sisu olemasolevaga **diff**-ina — funktsioon teeb
     * incremental UPDATE/INSERT/DELETE, mitte wholesale rebuild.
     * Kategooriad ja EPG asendatakse täielikult.
     */
    suspend fun applyLiveDelta(
        pid: String,
        cats: List<Category>,
        streams: List<LiveStream>,
        epgRaw: Map<String, List<EpgItem>>,
    ) = withContext(Dispatchers.IO) {
        // The whole diff runs in one transaction. Unchanged channels are neither rewritten nor
        // deleted, which keeps writes small when most of the playlist is the same.
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // 1) Lae playlisti olemasolevad kanalid mapina
            //    stream_id → ChannelRow.
            val existing: MutableMap<Long, ChannelRow> = HashMap(8192)
            // stream_id → (url, tvg_id), compared alongside ChannelRow.
            val existingRef = HashMap<Long, Pair<String, String>>(8192)
            db.rawQuery(
                "SELECT stream_id, cat_id, name, icon, num, quality, fps, " +
                        "tv_archive, archive_days, sort, is_adult, audio_channels, url, tvg_id " +
                        "FROM channels WHERE playlist_id=?",
                arrayOf(pid),
            ).use { c ->
                while (c.moveToNext()) {
                    existing[c.getLong(0)] = ChannelRow(
                        catId = c.getString(1) ?: "",
                        name = c.getString(2) ?: "",
                        icon = c.getString(3),
                        num = c.getInt(4),
                        quality = c.getString(5) ?: "",
                        fps = c.getDouble(6),
                        tvArchive = c.getInt(7),
                        tvArchiveDuration = c.getInt(8),
                        sort = c.getInt(9),
                        isAdult = c.getInt(10),
                        audioChannels = c.getInt(11),
                    )
                    // url and tvg_id are kept beside ChannelRow, with NULL read as "". That lets
                    // the comparison below match a stored NULL tvg_id against a null epgChannelId.
                    existingRef[c.getLong(0)] = (c.getString(12) ?: "") to (c.getString(13) ?: "")
                }
            }

            // 2) Live-kategooriad: lihtne DELETE+INSERT.
            db.delete("categories", "playlist_id=? AND type='live'", arrayOf(pid))
            // Category positions become sort, so the first incoming category gets 0.
            cats.forEachIndexed { i, c ->
                val v = ContentValues().apply {
                    put("playlist_id", pid); put("type", TY_LIVE); put("cat_id", c.id)
                    put("name", c.name); put("sort", i)
                }
                db.insert("categories", null, v)
            }

            // 3) Channels: incremental UPSERT - vaid muudatus kirjutab.
            //    Sort'i säilitame vastavalt antud järjestusele (array index).
            val newIds = HashSet<Long>(streams.size)
            streams.forEachIndexed { i, s ->
                newIds.add(s.streamId)
                // sort is the list index, so a channel that only moved position compares unequal
                // and is rewritten with its new sort.
                val incoming = ChannelRow(
                    catId = s.categoryId, name = s.name, icon = s.icon,
                    num = s.num, quality = s.quality, fps = s.fps,
                    tvArchive = s.tvArchive, tvArchiveDuration = s.tvArchiveDuration,
                    sort = i, isAdult = s.isAdult, audioChannels = s.audioChannels,
                )
                val cur = existing[s.streamId]
                if (cur == null) {
                    // Uus kanal → INSERT
                    val v = ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("stream_id", s.streamId); put("name", s.name)
                        put("icon", s.icon); put("num", s.num); put("quality", s.quality)
                        put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", i); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult)
                        put("url", s.url)
                    }
                    // CONFLICT_REPLACE replaces a row on a uniqueness conflict instead of failing
                    // the whole transaction.
                    db.insertWithOnConflict("channels", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                } else if (cur != incoming ||
                    existingRef[s.streamId] != (s.url to s.epgChannelId.orEmpty())) {
                    // Olemasolev kanal muutunud → UPDATE
                    val v = ContentValues().apply {
                        put("cat_id", s.categoryId); put("name", s.name)
                        put("icon", s.icon); put("num", s.num); put("quality", s.quality)
                        put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", i); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult)
                        put("url", s.url)
                    }
                    // Only the changed channel's row is updated; playlist_id stays as it was.
                    db.update("channels", v, "playlist_id=? AND stream_id=?",
                        arrayOf(pid, s.streamId.toString()))
                }
                // Kui identical → no-op
            }
            // 4) DELETE kanalid mis pole uuendatavas listis.
            existing.keys.filterNot { it in newIds }.forEach { sid ->
                db.delete("channels", "playlist_id=? AND stream_id=?", arrayOf(pid, sid.toString()))
            }

            // 5) EPG: täielik asendus; ajad sekunditest millisekunditeks.
            db.delete("epg", "playlist_id=?", arrayOf(pid))
            // The guide is rebuilt from epgRaw every time, even when no channel changed.
            epgRaw.forEach { (sidStr, items) ->
                val sid = sidStr.toLongOrNull() ?: return@forEach
                items.forEach { e ->
                    val v = ContentValues().apply {
                        put("playlist_id", pid); put("stream_id", sid)
                        put("start", e.start * 1000); put("stop", e.stop * 1000); put("title", e.title)
                    }
                    db.insert("epg", null, v)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Distinct kategooria-id-d mis sisaldavad event-channel'eid (tvg_id
     * algab `aed.`).
     */
    suspend fun eventCategories(pid: String): List<String> = withContext(Dispatchers.IO) {
        // LIKE matches the prefix case-insensitively for ASCII in SQLite. NULL and blank cat_ids
        // are dropped.
        val out = ArrayList<String>()
        val db = helper.readableDatabase
        db.rawQuery(
            "SELECT DISTINCT cat_id FROM channels WHERE playlist_id=? AND tvg_id LIKE 'aed.%'",
            arrayOf(pid),
        ).use { c -> while (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() }?.let { out.add(it) } }
        out
    }

    /**
     * A NULL cat_id is returned as "", so every matching channel appears in the map.
     */
    suspend fun eventStreams(pid: String): Map<Long, String> = withContext(Dispatchers.IO) {
        val out = HashMap<Long, String>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, cat_id FROM channels WHERE playlist_id=? AND tvg_id LIKE 'aed.%'",
            arrayOf(pid),
        ).use { while (it.moveToNext()) out[it.getLong(0)] = it.getString(1) ?: "" }
        out
    }

    /**
     * Syncs one category's channels against streams and returns the ids whose name or icon changed
     * or that are new. Their guide rows, and those of removed channels, are deleted. Everything
     * runs in one transaction.
     */
    suspend fun refreshCategory(pid: String, catId: String, streams: List<LiveStream>): Set<Long> = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        val affected = mutableSetOf<Long>()
        db.beginTransaction()
        try {
            val current = HashMap<Long, ChannelRow>(256)
            // stream_id → (url, tvg_id), compared alongside ChannelRow.
            val currentRef = HashMap<Long, Pair<String, String>>(256)
            db.rawQuery(
                "SELECT stream_id, cat_id, name, icon, num, quality, fps, tv_archive, archive_days, sort, is_adult, " +
                    "audio_channels, url, tvg_id FROM channels WHERE playlist_id=? AND cat_id=?",
                arrayOf(pid, catId),
            ).use {
                while (it.moveToNext()) {
                    current[it.getLong(0)] = ChannelRow(
                        it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getInt(4),
                        it.getString(5) ?: "", it.getDouble(6), it.getInt(7), it.getInt(8), it.getInt(9),
                        it.getInt(10), it.getInt(11),
                    )
                    currentRef[it.getLong(0)] = (it.getString(12) ?: "") to (it.getString(13) ?: "")
                }
            }
            // Incoming channels already stored under another category of the playlist, with their
            // old name and icon. They are moved by UPDATE rather than inserted again. Their ids
            // are inlined as numbers.
            val elsewhere = HashMap<Long, Pair<String, String?>>()
            if (streams.isNotEmpty()) {
                val ids = streams.joinToString(",") { it.streamId.toString() }
                db.rawQuery(
                    "SELECT stream_id, name, icon FROM channels WHERE playlist_id=? AND cat_id<>? AND stream_id IN ($ids)",
                    arrayOf(pid, catId),
                ).use { while (it.moveToNext()) elsewhere[it.getLong(0)] = (it.getString(1) ?: "") to it.getString(2) }
            }
            // The category's existing sort slots are reused in order; streams beyond them go after the last slot,
            // or after the playlist's highest sort when the category is new.
            val slots = current.values.map { it.sort }.sorted()
            // A new category starts after the playlist's highest sort: with a maximum of 99,
            // nextSlot is 100. An empty playlist gives 0.
            val nextSlot = if (slots.isNotEmpty()) 0 else
                db.rawQuery("SELECT COALESCE(MAX(sort), -1) + 1 FROM channels WHERE playlist_id=?", arrayOf(pid))
                    .use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val seen = HashSet<Long>(streams.size)
            streams.forEachIndexed { i, s ->
                seen.add(s.streamId)
                // Existing slots are reused by position. With slots [5, 7, 9], streams 0 to 2 take
                // 5, 7 and 9. A fourth stream that was already in the category keeps its own sort;
                // a new one gets 9 + 3 = 12. In a new category, stream i gets nextSlot + i.
                val sort = if (i < slots.size) slots[i] else
                    current[s.streamId]?.sort ?: ((slots.lastOrNull() ?: nextSlot) + i)
                val cur = current[s.streamId]
                val row = ChannelRow(catId, s.name, s.icon, s.num, s.quality, s.fps, s.tvArchive, s.tvArchiveDuration, sort, s.isAdult, s.audioChannels)
                // The previous name and icon come from this category, or else from the category
                // the channel is moving out of.
                val before = cur?.let { it.name to it.icon } ?: elsewhere[s.streamId]
                // New ids count as affected, as do any name or icon change, so their guide rows
                // are cleared below.
                if (before == null || before.first != s.name || before.second != s.icon) affected.add(s.streamId)
                when {
                    // Brand-new channels are inserted with the category's id and computed sort.
                    cur == null && s.streamId !in elsewhere -> {
                        db.insertWithOnConflict("channels", null, ContentValues().apply {
                            put("playlist_id", pid); put("cat_id", catId); put("stream_id", s.streamId)
                            put("name", s.name); put("icon", s.icon); put("num", s.num)
                            put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                            put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                            put("sort", sort); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult); put("url", s.url)
                        }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    // Moved channels (cur null but found elsewhere) and changed ones are updated.
                    // Identical rows fall through without a write.
                    cur == null || cur != row || currentRef[s.streamId] != (s.url to s.epgChannelId.orEmpty()) -> db.update("channels", ContentValues().apply {
                        put("cat_id", catId); put("name", s.name); put("icon", s.icon); put("num", s.num)
                        put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", sort); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult); put("url", s.url)
                    }, "playlist_id=? AND stream_id=?", arrayOf(pid, s.streamId.toString()))
                }
            }
            // Channels that were in the category but are missing from streams. They are deleted
            // along with their guide rows.
            val stale = current.keys.filterNot(seen::contains)
            for (id in stale) db.delete("channels", "playlist_id=? AND stream_id=?", arrayOf(pid, id.toString()))
            // Guide data is dropped for channels that were renamed, got a new icon, or were removed.
            for (id in affected + stale) db.delete("epg", "playlist_id=? AND stream_id=?", arrayOf(pid, id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        affected
    }

    /**
     * Replaces the playlist's vod categories and movies in one transaction, with list positions as
     * sort.
     */
    suspend fun replaceVod(pid: String, cats: List<Category>, streams: List<VodStream>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("categories", "playlist_id=? AND type='vod'", arrayOf(pid))
                db.delete("vod", "playlist_id=?", arrayOf(pid))
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", "vod"); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                streams.forEachIndexed { i, s ->
                    db.insert("vod", null, ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("stream_id", s.streamId); put("name", s.name); put("icon", s.icon)
                        put("ext", s.ext); put("sort", i); put("is_adult", s.isAdult)
                        put("url", s.url)
                        put("plot", s.plot)
                        // A null year leaves the column unset rather than writing 0.
                        s.year?.let { put("year", it) }
                        put("rating", s.rating)
                        put("genre", s.genre)
                        put("vg", s.vg)
                        put("lg", s.lg)
                        put("vq", s.vq)
                        put("vp", s.vp)
                        put("vr", s.vr)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Replaces the playlist's series categories and series in one transaction, with list positions
     * as sort.
     */
    suspend fun replaceSeries(pid: String, cats: List<Category>, items: List<SeriesItem>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("categories", "playlist_id=? AND type='series'", arrayOf(pid))
                db.delete("series", "playlist_id=?", arrayOf(pid))
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", "series"); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                items.forEachIndexed { i, s ->
                    db.insert("series", null, ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("series_id", s.seriesId); put("name", s.name); put("cover", s.cover)
                        put("sort", i)
                        put("plot", s.plot)
                        // The year is the first four characters of releaseDate when they form a
                        // number. A value that does not start with four digits, or a missing one,
                        // leaves year unset.
                        s.releaseDate?.take(4)?.toIntOrNull()?.let { put("year", it) }
                        put("rating", s.rating)
                        put("genre", s.genre)
                        put("vg", s.vg)
                        put("lg", s.lg)
                        put("vq", s.vq)
                        put("vp", s.vp)
                        put("vr", s.vr)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** Replaces the cached VOD entries of a single category. */
    suspend fun replaceVodCat(pid: String, catId: String, items: List<VodStream>) {
        // Passes the category id, this LocalDb, the playlist id and the items to the block object
        // run on IO.
        withContext(Dispatchers.IO, LocalDbReplaceVodCategory(catId, this, pid, items))
    }

    /** Replaces the cached series entries of a single category. */
    suspend fun replaceSeriesCat(pid: String, catId: String, items: List<SeriesItem>) {
        withContext(Dispatchers.IO, LocalDbReplaceSeriesCategory(catId, this, pid, items))
    }

    /**
     * True when the block finds cached rows for that movie category; used together with
     * replaceVodCat.
     */
    suspend fun hasVodCat(pid: String, catId: String): Boolean =
        withContext(Dispatchers.IO, LocalDbHasVodInCategory(catId, this, pid))

    suspend fun hasSeriesCat(pid: String, catId: String): Boolean =
        withContext(Dispatchers.IO, LocalDbHasSeriesInCategory(catId, this, pid))

    /**
     * Replaces only the category list of one type. Content rows keep their cat_ids even if a
     * category disappears.
     */
    suspend fun replaceCategories(pid: String, type: String, cats: List<Category>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("categories", "playlist_id=? AND type=?", arrayOf(pid, type))
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", type); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    // -- Wipe all data for a profile --------------------------------------

    suspend fun clearProfile(pid: String) = withContext(Dispatchers.IO) {
        // Deletes the playlist's rows from categories, channels, epg, vod, series and sync_meta in
        // one transaction.
        val w = helper.writableDatabase
        w.beginTransaction()
        try {
            for (t in listOf("categories", "channels", "epg", "vod", "series", "sync_meta"))
                w.delete(t, "playlist_id=?", arrayOf(pid))
            w.setTransactionSuccessful()
        } finally { w.endTransaction() }
    }

    // -- Bulk host rewrite ------------------------------------------------

    suspend fun replaceHostText(pairs: List<Pair<String, String>>) = withContext(Dispatchers.IO) {
        // Rewrites text across all playlists. Each pair runs as its own statements, applied in
        // list order, so a later pair sees the result of earlier ones. Rows with NULL columns
        // never match LIKE, so IFNULL only matters for the non-matching column of a matched row.
        val w = helper.writableDatabase
        pairs.forEach { (from, to) ->
            w.execSQL(
                "UPDATE channels SET icon=REPLACE(IFNULL(icon,''),?,?), url=REPLACE(IFNULL(url,''),?,?) WHERE icon LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from,to,from,from))
            w.execSQL(
                "UPDATE vod SET icon=REPLACE(IFNULL(icon,''),?,?), url=REPLACE(IFNULL(url,''),?,?) WHERE icon LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from,to,from,from))
            w.execSQL(
                "UPDATE series SET cover=REPLACE(IFNULL(cover,''),?,?) WHERE cover LIKE '%' || ? || '%'",
                arrayOf<Any>(from,to,from))
        }
    }

    // -- Delta marker on sync ---------------------------------------------

    suspend fun markSynced(pid: String, catalogVersion: Long? = null, entitlementVersion: Long? = null) = withContext(Dispatchers.IO) {
        // The timestamp is the wall-clock time of this call, stored in milliseconds.
        val w = helper.writableDatabase
        val now = System.currentTimeMillis()
        // INSERT OR IGNORE creates the row with zero versions only the first time. The UPDATEs
        // then touch it, so repeated calls keep any earlier versions unless new ones are given.
        w.execSQL("INSERT OR IGNORE INTO sync_meta(playlist_id, synced_at, catalog_version, entitlement_version) VALUES(?,?,0,0)", arrayOf<Any>(pid, now))
        w.execSQL("UPDATE sync_meta SET synced_at=? WHERE playlist_id=?", arrayOf<Any>(now, pid))
        if (catalogVersion != null) w.execSQL("UPDATE sync_meta SET catalog_version=? WHERE playlist_id=?", arrayOf<Any>(catalogVersion, pid))
        if (entitlementVersion != null) w.execSQL("UPDATE sync_meta SET entitlement_version=? WHERE playlist_id=?", arrayOf<Any>(entitlementVersion, pid))
    }

    /**
     * Reads a line-per-object bundle and rebuilds the playlist's categories, channels, vod,
     * series, stream_tags and cat_merge rows. Returns false and rolls back on any throwable,
     * including parse and SQL errors. The guide and sync_meta are left alone.
     */
    suspend fun importBundle(pid: String, body: InputStream): Boolean = withContext(Dispatchers.IO) {
        // Вся заливка плейлиста — одна транзакция; statement'ы закрываются в finally.
        val db = helper.writableDatabase
        db.beginTransaction()
        var catIns: SQLiteStatement? = null
        var chIns: SQLiteStatement? = null
        var vIns: SQLiteStatement? = null
        var sIns: SQLiteStatement? = null
        var vUpd: SQLiteStatement? = null
        var sUpd: SQLiteStatement? = null
        var ok = true
        try {
            // Category rows of every type are deleted, since the bundle carries all kinds.
            db.delete("categories", "playlist_id=?", arrayOf(pid))
            db.delete("channels", "playlist_id=?", arrayOf(pid))
            db.delete("vod", "playlist_id=?", arrayOf(pid))
            db.delete("series", "playlist_id=?", arrayOf(pid))
            // These indexes on (playlist_id, id) support the detail UPDATEs that look rows up by
            // id.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_pid_sid ON vod(playlist_id, stream_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_pid_sid ON series(playlist_id, series_id)")
            // Атрибуты потоков; ключ — (playlist_id, stream_id).
            db.execSQL("CREATE TABLE IF NOT EXISTS stream_tags(playlist_id TEXT, stream_id INTEGER, tags TEXT, PRIMARY KEY(playlist_id, stream_id))")
            db.delete("stream_tags", "playlist_id=?", arrayOf(pid))
            // Карта объединения категорий: (playlist_id, type, cat_id) → mk/mn.
            db.execSQL("CREATE TABLE IF NOT EXISTS cat_merge(playlist_id TEXT, type TEXT, cat_id TEXT, mk TEXT, mn TEXT, PRIMARY KEY(playlist_id, type, cat_id))")
            db.delete("cat_merge", "playlist_id=?", arrayOf(pid))
            val mIns = db.compileStatement("INSERT OR REPLACE INTO cat_merge(playlist_id,type,cat_id,mk,mn) VALUES(?,?,?,?,?)")
            val tIns = db.compileStatement("INSERT OR REPLACE INTO stream_tags(playlist_id,stream_id,tags) VALUES(?,?,?)")
            // Tags are written only for ids above 0 with a non-empty object, so sources without an
            // id or tags add nothing.
            val bindTags = fun(sid: Long, tj: org.json.JSONObject?) {
                if (tj != null && tj.length() > 0 && sid > 0L) {
                    tIns.clearBindings(); tIns.bindString(1, pid); tIns.bindLong(2, sid); tIns.bindString(3, tj.toString()); tIns.executeInsert()
                }
            }

            // Each statement is also stored in a nullable variable so the finally block can close
            // whichever were compiled before a failure.
            val stCat = db.compileStatement("INSERT INTO categories(playlist_id,type,cat_id,name,sort) VALUES(?,?,?,?,?)").also { catIns = it }
            // url is written as an empty string, so imported channels have no stored play url
            // until a later sync fills it.
            val stLive = db.compileStatement("INSERT INTO channels(playlist_id,cat_id,stream_id,name,icon,num,quality,fps,tv_archive,archive_days,sort,tvg_id,is_adult,url,audio_channels) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,'',?)").also { chIns = it }
            // vod rows start with empty url and NULL details. A later "detail" line fills plot,
            // year, rating and genre.
            val stVod = db.compileStatement("INSERT INTO vod(playlist_id,cat_id,stream_id,name,icon,ext,sort,is_adult,url,plot,year,rating,genre,vg,lg,vq,vp,vr) VALUES(?,?,?,?,?,?,?,?,'',NULL,NULL,NULL,NULL,?,?,?,?,?)").also { vIns = it }
            val stSer = db.compileStatement("INSERT INTO series(playlist_id,cat_id,series_id,name,cover,sort,plot,year,rating,genre,vg,lg,vq,vp,vr) VALUES(?,?,?,?,?,?,NULL,NULL,NULL,NULL,?,?,?,?,?)").also { sIns = it }
            val stVodUpd = db.compileStatement("UPDATE vod SET plot=?,year=?,rating=?,genre=? WHERE playlist_id=? AND stream_id=?").also { vUpd = it }
            val stSerUpd = db.compileStatement("UPDATE series SET plot=?,year=?,rating=?,genre=? WHERE playlist_id=? AND series_id=?").also { sUpd = it }

            var rows = 0; var liveN = 0; var vodN = 0; var serN = 0
            // Бандл читается построчно: одна строка — один JSON-объект.
            BufferedReader(InputStreamReader(body, Charsets.UTF_8), 65536).forEachLine { ln ->
                if (ln.length < 8) return@forEachLine
                val o = try { org.json.JSONObject(ln) } catch (e: Exception) { return@forEachLine }
                when (o.optString("t")) {
                    "cat" -> {
                        // Category ids are read as integers and stored as text, so a missing id
                        // becomes "0".
                        stCat.clearBindings(); stCat.bindString(1, pid); stCat.bindString(2, o.optString("kind")); stCat.bindString(3, o.optInt("id").toString())
                        stCat.bindString(4, o.optString("name")); stCat.bindLong(5, o.optInt("sort").toLong()); stCat.executeInsert()
                        // Непустой mk — категория входит в объединение.
                        val mk = o.optString("mk").trim()
                        if (mk.isNotEmpty()) {
                            mIns.clearBindings(); mIns.bindString(1, pid); mIns.bindString(2, o.optString("kind"))
                            mIns.bindString(3, o.optInt("id").toString()); mIns.bindString(4, mk)
                            mIns.bindString(5, o.optString("mn")); mIns.executeInsert()
                        }
                    }
                    "live" -> { stLive.clearBindings(); stLive.bindString(1, pid); stLive.bindString(2, o.optInt("cat_id").toString()); stLive.bindLong(3, o.optLong("stream_id"))
                        stLive.bindString(4, o.optString("name")); if (o.isNull("stream_icon") || o.optString("stream_icon").isEmpty()) stLive.bindNull(5) else stLive.bindString(5, o.optString("stream_icon"))
                        stLive.bindLong(6, o.optInt("num").toLong()); stLive.bindString(7, o.optString("quality")); stLive.bindDouble(8, o.optDouble("fps", 0.0))
                        stLive.bindLong(9, o.optInt("tv_archive").toLong()); stLive.bindLong(10, o.optInt("tv_archive_duration").toLong())
                        // Each kind keeps its own counter, so channel sort follows the order of
                        // live lines in the bundle regardless of interleaved vod or series lines.
                        stLive.bindLong(11, liveN++.toLong())
                        if (o.isNull("epg_channel_id") || o.optString("epg_channel_id").isEmpty()) stLive.bindNull(12) else stLive.bindString(12, o.optString("epg_channel_id"))
                        stLive.bindLong(13, o.optInt("is_adult").toLong()); stLive.bindLong(14, o.optInt("audio_channels").toLong()); stLive.executeInsert()
                        // The main stream's tags are keyed by stream_id, and each source's by its
                        // own src_id.
                        bindTags(o.optLong("stream_id"), o.optJSONObject("tags"))
                        // Теги каждого исходника пишутся под его src_id.
                        o.optJSONArray("srcs")?.let { srcs ->
                            for (i in 0 until srcs.length()) srcs.optJSONObject(i)?.let {
                                bindTags(it.optLong("src_id"), it.optJSONObject("tags"))
                            }
                        }
                    }
                    "vod" -> { stVod.clearBindings(); stVod.bindString(1, pid); stVod.bindString(2, o.optInt("cat_id").toString()); stVod.bindLong(3, o.optLong("stream_id"))
                        stVod.bindString(4, o.optString("name")); if (o.isNull("stream_icon") || o.optString("stream_icon").isEmpty()) stVod.bindNull(5) else stVod.bindString(5, o.optString("stream_icon"))
                        // The extension defaults to "mp4" when absent. The five version columns
                        // start at index 9.
                        stVod.bindString(6, o.optString("container_extension", "mp4")); stVod.bindLong(7, vodN++.toLong()); stVod.bindLong(8, o.optInt("is_adult").toLong()); bindVersion(stVod, 9, o); stVod.executeInsert()
                        bindTags(o.optLong("stream_id"), o.optJSONObject("tags"))
                    }
                    "series" -> { stSer.clearBindings(); stSer.bindString(1, pid); stSer.bindString(2, o.optInt("cat_id").toString()); stSer.bindLong(3, o.optLong("series_id"))
                        stSer.bindString(4, o.optString("name")); if (o.isNull("icon") || o.optString("icon").isEmpty()) stSer.bindNull(5) else stSer.bindString(5, o.optString("icon"))
                        // Series covers come from the "icon" key. The version columns start at
                        // index 7.
                        stSer.bindLong(6, serN++.toLong()); bindVersion(stSer, 7, o); stSer.executeInsert() }
                    // Детали поверх уже вставленной строки: UPDATE пишет только
                    // plot/year/rating/genre.
                    "detail" -> {
                        // A detail only updates an already inserted row, so it must come after its
                        // vod or series line. A detail for an unknown id changes nothing.
                        val upd = if (o.optString("kind") == "series") stSerUpd else stVodUpd
                        upd.clearBindings(); upd.bindString(1, o.optString("plot")); if (o.isNull("year")) upd.bindNull(2) else upd.bindLong(2, o.optLong("year")); if (o.isNull("rating")) upd.bindNull(3) else upd.bindString(3, o.optString("rating")); upd.bindString(4, o.optString("genre")); upd.bindString(5, pid); upd.bindLong(6, o.optLong("id")); upd.executeUpdateDelete()
                    }
                    else -> {}
                }
                // Counts every parsed object, including kinds that match no branch.
                rows++
            }
            // Closed before commit; the compiled statements listed in finally are closed after it.
            tIns.close()
            db.setTransactionSuccessful()
            Diag.d("sync", "importBundle pid=$pid rows=$rows live=$liveN vod=$vodN series=$serN")
        } catch (e: Throwable) {
            // The failure is logged, and because setTransactionSuccessful was not reached,
            // endTransaction rolls back every delete and insert.
            Diag.d("sync", "importBundle FAILED pid=$pid: ${e.message}"); ok = false
        } finally {
            catIns?.close(); chIns?.close(); vIns?.close(); sIns?.close(); vUpd?.close(); sUpd?.close()
            db.endTransaction()
        }
        ok
    }

    /**
     * A JSON null or a missing or empty value is stored as SQL NULL instead of an empty string.
     */
    private fun bindStrOrNull(st: SQLiteStatement, idx: Int, o: org.json.JSONObject, key: String) {
        val v = if (o.isNull(key)) "" else o.optString(key)
        if (v.isEmpty()) st.bindNull(idx) else st.bindString(idx, v)
    }

    // Пять колонок версии подряд начиная с idx: vg, lg, vq, vp, vr.
    private fun bindVersion(st: SQLiteStatement, idx: Int, o: org.json.JSONObject) {
        // vg, lg, vq and vp go through bindStrOrNull, so empty values become NULL and count as
        // ungrouped.
        bindStrOrNull(st, idx, o, "vg")
        bindStrOrNull(st, idx + 1, o, "lg")
        bindStrOrNull(st, idx + 2, o, "vq")
        bindStrOrNull(st, idx + 3, o, "vp")
        // vr is bound as an integer, with a missing value read as 0.
        st.bindLong(idx + 4, o.optInt("vr").toLong())
    }
}
