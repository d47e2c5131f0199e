package com.ixtato.player.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb(ctx: Context) {

    internal val helper = DbHelper(ctx)

    // Title of the programme currently on air for every channel of the playlist that has EPG.
    suspend fun liveEpgNow(pid: String): Map<Long, String> = withContext(Dispatchers.IO) {
        // Current time shifted by the user's EPG offset.
        val now = (Graph.nowMs() - Graph.epgOffsetMs).toString()
        val map = HashMap<Long, String>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, title FROM epg WHERE playlist_id=? AND start<=? AND stop>?",
            arrayOf(pid, now, now)
        ).use { c ->
            while (c.moveToNext()) {
                val sid = c.getLong(0)
                // Overlapping programmes can both match the time window; only the first row seen
                // for a channel is kept.
                if (!map.containsKey(sid)) map[sid] = c.getString(1) ?: ""
            }
        }
        map
    }

    // Current-programme info for the given channel ids.
    suspend fun liveEpgNow(pid: String, ids: Collection<Long>): EpgNow =
        withContext(Dispatchers.IO, LocalDbLiveEpgNowClosure4(ids, this, pid))

    // The first channels of a category (at most cap), paired with a count.
    suspend fun liveCategoryHead(pid: String, categoryId: String?, cap: Int, hideAdult: Boolean): Pair<List<LiveStream>, Int> =
        withContext(Dispatchers.IO, LocalDbLiveCategoryHeadClosure2(categoryId, hideAdult, this, cap, pid))

    // The first movies of a category (at most cap), paired with a count.
    suspend fun vodCategoryHead(pid: String, categoryId: String?, cap: Int, hideAdult: Boolean, hidden: Set<Long> = emptySet()): Pair<List<VodStream>, Int> =
        withContext(Dispatchers.IO, LocalDbVodCategoryHeadClosure2(categoryId, pid, this, hideAdult, hidden, cap))

    // The first series of a category (at most cap), paired with a count.
    suspend fun seriesCategoryHead(pid: String, categoryId: String?, cap: Int, hidden: Set<Long> = emptySet()): Pair<List<SeriesItem>, Int> =
        withContext(Dispatchers.IO, LocalDbSeriesCategoryHeadClosure2(categoryId, pid, this, hidden, cap))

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
        fun visible(r: T): Boolean = id(r) !in hidden && !(hideAdult && adult(r))

        // Series rows are keyed by series_id, channel and movie rows by stream_id; the same column
        // is used in the hidden-id filter.
        val idCol = if (table == "series") "series_id" else "stream_id"
        // Rows without a version group are their own work and can never be hidden behind another
        // copy, so they are excluded here.
        val hasWork = " AND vg IS NOT NULL AND TRIM(vg)<>''"
        val works = LinkedHashSet<String>()
        // Works with at least one hidden copy.
        if (hidden.isNotEmpty()) {
            db.rawQuery(
                "SELECT DISTINCT vg FROM $table WHERE playlist_id=?$where$hasWork AND $idCol IN (${hidden.joinToString(",")})",
                args
            ).use { c ->
                while (c.moveToNext()) c.getString(0)?.let { works.add(it) }
            }
        }
        // Movie works that mix adult and non-adult copies.
        if (hideAdult && table == "vod") {
            // Only movies are checked for mixed adult copies: a group whose copies are all adult
            // stays hidden as a whole and so drops nothing.
            db.rawQuery(
                "SELECT vg FROM vod WHERE playlist_id=?$where$hasWork GROUP BY vg HAVING MAX(COALESCE(is_adult,0))=1 AND MIN(COALESCE(is_adult,0))<>1",
                args
            ).use { c ->
                while (c.moveToNext()) c.getString(0)?.let { works.add(it) }
            }
        }
        // Without any candidate work no copies need loading, so the count is zero.
        if (works.isEmpty()) return 0
        // The column order must match vodTile and seriesTile, which read the version columns from
        // index 7 and 4.
        val cols = if (table == "series") "series_id, name, cover, cat_id, vg, lg, vq, vp, vr" else
            "stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr"
        var dropped = 0
        // Works are bound as parameters in chunks of 400 so each query stays well under SQLite's
        // limit on bound variables; 900 works run three queries of 400, 400 and 100.
        for (chunk in works.toList().chunked(400)) {
            val copies = ArrayList<T>()
            db.rawQuery(
                "SELECT $cols FROM $table WHERE playlist_id=?$where " +
                        "AND vg IN (${chunk.joinToString(",") { "?" }}) ORDER BY sort",
                args + chunk
            ).use { c ->
                while (c.moveToNext()) copies.add(read(c))
            }
            // A work counts as dropped only when its best copy is hidden or masked while some
            // other copy is still visible; works whose copies are all invisible add nothing.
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
        // With no grouped head item there is nothing to match, and an empty IN list would be
        // invalid SQL.
        if (works.isEmpty()) return emptyList()
        val have = head.mapTo(HashSet(), id)
        val cols = if (table == "series") "series_id, name, cover, cat_id, vg, lg, vq, vp, vr" else
            "stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr"
        val others = ArrayList<T>()
        for (chunk in works.chunked(400)) {
            db.rawQuery(
                "SELECT $cols FROM $table WHERE playlist_id=?$where " +
                        "AND vg IN (${chunk.joinToString(",") { "?" }}) ORDER BY sort",
                args + chunk
            ).use { c ->
                while (c.moveToNext()) {
                    val r = read(c)
                    // Rows already in the head are skipped, so each copy appears once across the
                    // head and the result.
                    if (id(r) !in have) others.add(r)
                }
            }
        }
        return others
    }

    // Movie tile from a row; the version columns start at index 7.
    internal fun vodTile(c: Cursor) = VodStream(
        name = c.getString(1) ?: "", streamId = c.getLong(0), streamIcon = c.getString(2),
        categoryId = c.getString(4) ?: "", containerExtension = c.getString(3) ?: "mp4",
        isAdult = c.getInt(5), url = c.getString(6) ?: ""
    ).withVersion(c, 7)

    // Series tile from a row; the version columns start at index 4.
    internal fun seriesTile(c: Cursor) = SeriesItem(
        c.getString(1) ?: "", c.getLong(0), c.getString(2), c.getString(3) ?: ""
    ).withVersion(c, 4)

    // Stream id to play url, for the channels and movies of one playlist.
    fun playUrlMapBlocking(pid: String): Map<Long, String> {
        val map = HashMap<Long, String>()
        val db = helper.readableDatabase
        for (table in arrayOf("channels", "vod")) {
            db.rawQuery(
                "SELECT stream_id, url FROM $table WHERE playlist_id=? AND url<>''", arrayOf(pid)
            ).use { c -> while (c.moveToNext()) map[c.getLong(0)] = c.getString(1)!! }
        }
        return map
    }
}
