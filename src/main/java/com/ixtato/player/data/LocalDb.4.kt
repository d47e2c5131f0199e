package com.ixtato.player.data

import android.database.sqlite.SQLiteOpenHelper
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb {
    private val helper: SQLiteOpenHelper

    /** Distinct language codes indexed across VOD and series, most common first. */
    suspend fun versionLanguages(): List<String> = withContext(Dispatchers.IO) {
        val out = ArrayList<String>()
        // Counts are summed across both tables after upper-casing, so "en" and "EN" merge. For
        // example, 3 VOD plus 2 series gives 5. Null or blank codes never count.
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
        val out = ArrayList<SeriesItem>()
        helper.readableDatabase.rawQuery(
            "SELECT series_id, name, cover, cat_id, vg, lg, vq, vp, vr FROM series " +
                "WHERE playlist_id=? AND vg=? ORDER BY sort", arrayOf(pid, vg)).use { c ->
            while (c.moveToNext()) {
                // Version columns start at index 4, after the four base fields.
                out.add(withVersion(SeriesItem(c.getString(1) ?: "", c.getLong(0), c.getString(2),
                    c.getString(3) ?: ""), c, 4))
            }
        }
        out
    }

    suspend fun seriesByIds(pid: String, ids: Collection<Long>): Map<Long, SeriesItem> =
        withContext(Dispatchers.IO, LocalDbSeriesByIdsClosure2(ids, this, pid))

    suspend fun seriesByNames(pid: String, names: Collection<String>): Map<String, SeriesItem> =
        withContext(Dispatchers.IO, LocalDbSeriesByNamesClosure2(names, this, pid))

    suspend fun vodByIds(pid: String, ids: Collection<Long>): Map<Long, VodStream> =
        withContext(Dispatchers.IO, LocalDbVodByIdsClosure2(ids, this, pid))

    suspend fun vodById(pid: String, id: Long): VodStream? = withContext(Dispatchers.IO) {
        helper.readableDatabase.rawQuery(
            "SELECT name, icon, ext, url, plot, year, rating, genre, vg, lg, vq, vp, vr FROM vod " +
                "WHERE playlist_id=? AND stream_id=? LIMIT 1", arrayOf(pid, id.toString())).use { c ->
            if (!c.moveToFirst()) null else withVersion(VodStream(0, c.getString(0) ?: "", id, c.getString(1),
                null, c.getString(2) ?: "mp4", null, 0.0, 0, c.getString(3) ?: "",
                c.getString(4), c.getInt(5).takeUnless { c.isNull(5) },
                c.getString(6), c.getString(7)), c, 8)
        }
    }

    /**
     * Other movies in the same category as the given stream, leaving out its own version
     * group. Adult titles are only included when the anchor itself is adult. Twice the
     * limit is read before folding versions and capping to the limit.
     */
    suspend fun relatedVod(pid: String, streamId: Long, limit: Int = 20): List<VodStream> = withContext(Dispatchers.IO) {
        val db = helper.readableDatabase
        // The anchor's category, adult flag and version group come from its own row. An unknown
        // stream id gives an empty list.
        val (catId, isAdult, ownVg) = db.rawQuery(
            "SELECT cat_id, is_adult, vg FROM vod WHERE playlist_id=? AND stream_id=? LIMIT 1",
            arrayOf(pid, streamId.toString())).use {
            if (it.moveToFirst()) Triple(it.getString(0), it.getInt(1), it.getString(2)) else null
        } ?: return@withContext emptyList()
        // Without a category there is nothing to match against, so the result is empty instead of
        // matching rows whose cat_id is also empty.
        if (catId.isNullOrEmpty()) return@withContext emptyList()
        val out = ArrayList<VodStream>()
        var sql = "SELECT stream_id, name, icon, ext, is_adult, url, vg, lg, vq, vp, vr FROM vod " +
            "WHERE playlist_id=? AND cat_id=? AND stream_id<>?"
        // When the anchor is not adult, adult rows are filtered out in SQL. An adult anchor gets
        // both kinds.
        if (isAdult == 0) sql += " AND is_adult=0"
        // Twice the limit is fetched so that folding versions into one entry and dropping the
        // anchor's own group still leaves about limit results. For example, limit 20 reads up to
        // 40 rows.
        sql += " ORDER BY sort LIMIT ${limit * 2}"
        db.rawQuery(sql, arrayOf(pid, catId, streamId.toString())).use { c ->
            while (c.moveToNext()) out.add(withVersion(VodStream(
                streamId = c.getLong(0), name = c.getString(1) ?: "",
                streamIcon = c.getString(2), categoryId = catId,
                containerExtension = c.getString(3) ?: "mp4", adult = c.getInt(4),
                url = c.getString(5) ?: ""), c, 6))
        }
        val own = ownVg?.takeIf { it.isNotBlank() }
        // Rows are deduplicated by stream id before the own group is dropped. A blank or null own
        // group filters nothing, because an empty vg would otherwise match every ungrouped row.
        // Folding can shrink the list, so the cap is applied last.
        Versions.fold(out.distinctBy { it.streamId }
            .filter { own == null || it.vg != own }, { it.vg }, { it.lg }, { it.vr }).take(limit)
    }

    suspend fun liveChannelCategory(pid: String, streamId: Long): String? =
        withContext(Dispatchers.IO) {
            helper.readableDatabase.rawQuery("SELECT cat_id FROM channels WHERE playlist_id=? AND stream_id=? LIMIT 1",
                arrayOf(pid, streamId.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }

}
