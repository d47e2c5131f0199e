package com.ixtato.player.data

import android.database.sqlite.SQLiteOpenHelper
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SeriesItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb(private val helper: SQLiteOpenHelper) {

    companion object {
        /** Whether [catId] is a merged category id (`"m:"` prefix). For a merged category,
         *  copies of one show are collapsed to one best copy. */
        fun isMerged(catId: String?): Boolean = catId?.startsWith("m:") == true
    }

    /** Live streams of playlist [pid] by id. */
    suspend fun liveByIds(pid: String, ids: Collection<Long>): Map<Long, LiveStream> =
        withContext(Dispatchers.IO, LocalDbLiveByIdsClosure2(ids, this, pid))

    suspend fun seriesById(pid: String, seriesId: Long): SeriesItem? = withContext(Dispatchers.IO) {
        // Columns from index 6 on (vg, lg, vq, vp, vr) are read by withVersion, so the SELECT
        // order must match its offset.
        helper.readableDatabase.rawQuery(
            "SELECT name, cover, plot, year, rating, genre, vg, lg, vq, vp, vr FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) withVersion(SeriesItem(seriesId = seriesId, name = it.getString(0).orEmpty(), cover = it.getString(1), plot = it.getString(2), year = if (it.isNull(3)) null else it.getInt(3).toString(), rating = it.getString(4), genre = it.getString(5)), it, 6) else null }
    }

    /** Version group tag (vg) of one series, or null when it is missing or blank. */
    suspend fun seriesVg(pid: String, seriesId: Long): String? = withContext(Dispatchers.IO) {
        helper.readableDatabase.rawQuery(
            "SELECT vg FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) it.getString(0)?.takeIf { v -> v.isNotBlank() } else null }
    }

    /** Series from the same category as [seriesId], without its own version group, folded by
     *  version and cut to [limit]. */
    suspend fun relatedSeries(pid: String, seriesId: Long, limit: Int = 20): List<SeriesItem> = withContext(Dispatchers.IO) {
        val db = helper.readableDatabase
        val anchor = db.rawQuery(
            "SELECT cat_id, vg FROM series WHERE playlist_id=? AND series_id=? LIMIT 1",
            arrayOf(pid, seriesId.toString()),
        ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
        val catId = anchor?.first
        // A missing anchor row or an empty category id gives no related series rather than
        // matching every row with an empty cat_id.
        if (catId.isNullOrEmpty()) return@withContext emptyList()
        val out = ArrayList<SeriesItem>()
        // Twice the limit is read so that enough rows remain after de-duplication, dropping the
        // own version group and folding; for example, a limit of 20 reads 40 rows.
        val sql = "SELECT series_id, name, cover, vg, lg, vq, vp, vr FROM series WHERE playlist_id=? AND cat_id=? AND series_id<>? ORDER BY sort LIMIT " + limit * 2
        db.rawQuery(sql, arrayOf(pid, catId, seriesId.toString())).use { c ->
            while (c.moveToNext()) out.add(withVersion(SeriesItem(seriesId = c.getLong(0), name = c.getString(1).orEmpty(), cover = c.getString(2), categoryId = catId), c, 3))
        }
        // A blank or null vg of the anchor counts as no group, so no candidate is filtered out;
        // otherwise every row sharing the anchor's vg is dropped as another version of the same
        // show.
        val own = anchor?.second?.takeIf { it.isNotBlank() }
        Versions.fold(
            out.distinctBy { it.seriesId }.filter { own == null || it.vg != own },
            { it.vg }, { it.lg }, { it.vr },
        ).take(limit)
    }

    /** Series of playlist [pid], filtered by [query] (which overrides [categoryId]) or by
     *  [categoryId], de-duplicated by series id and, when [fold] is set, folded by version. */
    suspend fun seriesItems(pid: String, categoryId: String?, query: String? = null, fold: Boolean = true): List<SeriesItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<SeriesItem>()
        val sql = StringBuilder("SELECT series_id, name, cover, cat_id, plot, year, rating, genre, vg, lg, vq, vp, vr FROM series WHERE playlist_id=?")
        val lf = likeFilter(query)
        // A search replaces the category filter entirely, so the bound arguments are the playlist
        // id and the like pattern only.
        val args = if (lf != null) { sql.append(lf.first); arrayOf(pid, lf.second) }
        else if (categoryId != null) { val (f, a) = catFilter(pid, "series", categoryId); sql.append(f); a }
        else arrayOf(pid)
        sql.append(" ORDER BY sort")
        // Search results are capped.
        if (lf != null) sql.append(" LIMIT ").append(300)
        helper.readableDatabase.rawQuery(sql.toString(), args).use { c -> while (c.moveToNext()) out.add(seriesRow(c)) }
        // The same series id can come back more than once, so only the first row in sort order is
        // kept before folding.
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
    private fun seriesRow(c: android.database.Cursor): SeriesItem = withVersion(
        SeriesItem(seriesId = c.getLong(0), name = c.getString(1).orEmpty(), cover = c.getString(2),
            categoryId = c.getString(3).orEmpty(), plot = c.getString(4),
            year = if (c.isNull(5)) null else c.getInt(5).toString(), rating = c.getString(6),
            genre = c.getString(7)), c, 8)

}
