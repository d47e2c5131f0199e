package com.ixtato.player.data

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Reads backed by the local SQLite database. */
class LocalDb(private val helper: SQLiteOpenHelper) {

    companion object {
        /** Merged categories carry an `"m:"` prefix on their id. */
        fun isMerged(catId: String?): Boolean = catId?.startsWith("m:") ?: false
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
        val out = ArrayList<VodStream>()
        val sql = StringBuilder(
            "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, plot, year, rating, genre, vg, lg, vq, vp, vr FROM vod " +
                "WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val args: Array<String>
        // A search takes precedence: when query gives a filter, categoryId is ignored and the
        // whole playlist is searched.
        if (like != null) {
            sql.append(like.first)
            args = arrayOf(pid, like.second)
        } else if (categoryId != null) {
            val (clause, a) = catFilter(pid, "vod", categoryId); sql.append(clause); args = a
        } else args = arrayOf(pid)
        sql.append(" ORDER BY sort")
        // The 300-row cap applies only to a search; category and full-playlist listings are
        // unbounded.
        if (like != null) sql.append(" LIMIT ").append(300)
        helper.readableDatabase.rawQuery(sql.toString(), args).use { c ->
            while (c.moveToNext()) {
                out.add(vodRow(c))
            }
        }
        // One row per stream_id.
        val distinct = out.distinctBy { it.streamId }
        if (!fold) return@withContext distinct
        val mapped = Versions.fold(distinct, { it.vg }, { it.lg }, { it.vr })
        // Only a merged category (not a search) swaps folded titles for their best copies.
        if (like != null || categoryId == null) return@withContext mapped
        // A plain category returns folded rows as they are; only an "m:" id goes on to the
        // best-copy swap.
        if (!isMerged(categoryId)) return@withContext mapped
        bestCopiesVod(pid, mapped)
    }

    /**
     * Column order must match the SELECT in vodStreams and bestCopiesVod; version fields start at
     * index 11.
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
    private suspend fun bestCopiesVod(
        pid: String, rows: List<VodStream>,
    ): List<VodStream> {
        val keys = HashMap<String, Int>()
        for (r in rows) {
            val g = r.vg ?: continue
            // When several rows share a group, the last row's isAdult wins as the ceiling for that
            // group's copies.
            if (g.isNotBlank()) keys[g] = r.isAdult
        }
        // With no non-blank group there is nothing to swap, so the rows come back unchanged and no
        // query runs.
        if (keys.isEmpty()) return rows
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
                if (v.categoryId in disabled) continue
                // A copy more adult than the row it would replace is skipped; a group missing from
                // keys is treated as 0, so only non-adult copies pass.
                if (v.isAdult > (keys[g] ?: 0)) continue
                brothers.getOrPut(g) { ArrayList() }.add(v)
            } }
        }
        return Versions.swapToBest(rows, brothers, { it.vg }, { it.streamId }, { it.lg }, { it.vr })
    }

    // Hidden category ids of the playlist, plus every source category of a hidden merged one.
    private suspend fun hiddenCategories(pid: String, type: String): Set<String> {
        // Any failure reading the group prefs counts as nothing hidden, so no copy is filtered by
        // category.
        val hidden = runCatching { Graph.groups.prefs(pid).first().hidden }.getOrDefault(emptySet())
        if (hidden.isEmpty()) return emptySet()
        val out = HashSet<String>(hidden)
        // A source category of a hidden merged category is hidden too, so its copies never become
        // a best copy.
        mergeKeys(pid, type).forEach { (cat, key) ->
            if (hidden.contains("m:" + key.first)) out.add(cat)
        }
        return out
    }

    /** Every copy of the title group [vg] in the playlist, in sort order. */
    suspend fun vodVersions(pid: String, vg: String): List<VodStream> = withContext(Dispatchers.IO) {
        val out = ArrayList<VodStream>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr FROM vod WHERE playlist_id=? AND vg=? ORDER BY sort",
            arrayOf(pid, vg),
        ).use { c ->
            while (c.moveToNext()) {
                // This SELECT has no plot, year, rating or genre, so version fields start at index
                // 7 and those fields keep their defaults.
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
}
