package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local SQLite index of playlist + EPG content. Reads run on the IO dispatcher.
 */
class LocalDb(context: Context) {
    internal val helper = LocalDbHelperClosure(context.applicationContext)

    companion object {
        // This is the row limit that is applied to a name search.
        const val SEARCH_CAP = 300
        const val MERGED = "m:"

        // A null id, or one without the "m:" prefix, is treated as a raw category id.
        fun isMerged(catId: String?): Boolean = catId?.startsWith(MERGED) ?: false
    }

    /**
     * Categories come back in the stored sort order. The merge step then gets the vod and series
     * lists together with their cat_merge keys.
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
        // A cat_id that appears more than once keeps the key and name from the last row read. Null
        // key or name columns become empty strings rather than dropping the row.
        val out = HashMap<String, Pair<String, String>>()
        helper.readableDatabase.rawQuery(
            "SELECT cat_id, mk, mn FROM cat_merge WHERE playlist_id=? AND type=?",
            arrayOf(pid, type)
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)!!] = (c.getString(1) ?: "") to (c.getString(2) ?: "")
        }
        // The try also covers failures inside the query, including a missing cat_merge table, and
        // these yield an empty map.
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

    suspend fun liveCategories(pid: String) = categories(pid, "live")
    suspend fun vodCategories(pid: String) = categories(pid, "vod")
    suspend fun seriesCategories(pid: String) = categories(pid, "series")

    /** Ids of categories containing at least one catch-up channel. */
    suspend fun catchupCategoryIds(pid: String): Set<String> = withContext(Dispatchers.IO) {
        val out = HashSet<String>()
        // Only channels with tv_archive above zero count as catch-up. A null cat_id is skipped
        // rather than added as an entry.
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
        val out = HashSet<String>()
        // Every channel row counts here, with or without archive or EPG data. Null category ids
        // are dropped.
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT cat_id FROM channels WHERE playlist_id=?",
            arrayOf(pid)
        ).use { c -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
        out
    }

    /** SQL suffix + bind value for a name-substring filter; null = no query. */
    private fun likeFilter(query: String?): Pair<String, String>? {
        val q = query?.trim().orEmpty()
        // Backslash is escaped first, so the escapes added for % and _ are not doubled again. For
        // example, 50%_a\b becomes %50\%\_a\\b%, which matches that literal text anywhere in the
        // name. A blank or whitespace-only query returns null and means "no filter".
        return if (q.isEmpty()) null
        else " AND name LIKE ? ESCAPE '\\'" to "%${q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
    }

    suspend fun liveStreams(pid: String, categoryId: String?, query: String? = null): List<LiveStream> = withContext(Dispatchers.IO) {
        val out = mutableListOf<LiveStream>()
        val sb = StringBuilder(
            "SELECT stream_id, name, icon, num, quality, fps, tv_archive, archive_days, cat_id, is_adult, url, audio_channels " +
            "FROM channels WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val binds = when {
            // A search ignores categoryId and runs across the whole playlist. The binds must
            // follow the placeholder order: playlist_id first, then the appended filter.
            like != null -> { sb.append(like.first); arrayOf(pid, like.second) }
            categoryId != null -> { sb.append(" AND cat_id=?"); arrayOf(pid, categoryId) }
            else -> arrayOf(pid)
        }
        // ORDER BY must come before LIMIT, so the cap keeps the first SEARCH_CAP rows in sort
        // order.
        sb.append(" ORDER BY sort")
        // cap the search result set
        if (like != null) sb.append(" LIMIT ").append(SEARCH_CAP)
        helper.readableDatabase.rawQuery(sb.toString(), binds).use { c ->
            while (c.moveToNext()) {
                // The cursor indexes follow the SELECT column order, not the order of the
                // constructor arguments. Reordering the column list means every getX index here
                // must change too.
                out.add(LiveStream(
                    num = c.getInt(3),
                    name = c.getString(1) ?: "",
                    streamId = c.getLong(0),
                    streamIcon = c.getString(2),
                    categoryId = c.getString(8) ?: "",
                    quality = c.getInt(6),
                    base = c.getInt(7),
                    resolution = c.getString(4) ?: "",
                    fps = c.getDouble(5),
                    isAdult = c.getInt(9),
                    directSource = c.getString(10) ?: "",
                    audioChannels = c.getInt(11)
                ))
            }
        }
        out
    }

    suspend fun vodStreams(pid: String, categoryId: String?, query: String? = null): List<VodStream> = withContext(Dispatchers.IO) {
        val out = mutableListOf<VodStream>()
        val sb = StringBuilder(
            "SELECT stream_id, name, icon, ext, rating, rating5, added, cat_id, quality, url " +
            "FROM vod WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val binds = when {
            like != null -> { sb.append(like.first); arrayOf(pid, like.second) }
            categoryId != null -> { sb.append(" AND cat_id=?"); arrayOf(pid, categoryId) }
            else -> arrayOf(pid)
        }
        sb.append(" ORDER BY sort")
        // cap vod only: a 1–2-letter search can match thousands of titles.
        // The series branch below stays uncapped (series lists are small).
        if (like != null) sb.append(" LIMIT ").append(SEARCH_CAP)
        helper.readableDatabase.rawQuery(sb.toString(), binds).use { c ->
            while (c.moveToNext()) {
                // The vod table has no num or adult column, so both are fixed at 0.
                out.add(VodStream(
                    streamId = c.getLong(0),
                    num = 0,
                    name = c.getString(1) ?: "",
                    streamIcon = c.getString(2),
                    categoryId = c.getString(7) ?: "",
                    ext = c.getString(3),
                    rating = c.getString(4),
                    rating5 = c.getInt(5),
                    isAdult = 0,
                    added = c.getLong(6),
                    quality = c.getInt(8),
                    directSource = c.getString(9) ?: ""
                ))
            }
        }
        out
    }

    suspend fun series(pid: String, categoryId: String?, query: String? = null): List<Series> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Series>()
        val sb = StringBuilder(
            "SELECT series_id, name, cover, plot, genre, release_date, cat_id, episodes, seasons " +
            "FROM series WHERE playlist_id=?"
        )
        val like = likeFilter(query)
        val binds = when {
            like != null -> { sb.append(like.first); arrayOf(pid, like.second) }
            categoryId != null -> { sb.append(" AND cat_id=?"); arrayOf(pid, categoryId) }
            else -> arrayOf(pid)
        }
        sb.append(" ORDER BY sort")
        helper.readableDatabase.rawQuery(sb.toString(), binds).use { c ->
            while (c.moveToNext()) {
                out.add(Series(
                    seriesId = c.getLong(0),
                    num = 0,
                    name = c.getString(1) ?: "",
                    cover = c.getString(2),
                    plot = c.getString(3),
                    genre = c.getString(4),
                    releaseDate = c.getString(5),
                    categoryId = c.getString(6) ?: "",
                    episodeCount = c.getInt(7),
                    seasonCount = c.getInt(8)
                ))
            }
        }
        out
    }

    /**
     * Assembles streamId → programmes sorted by start from the flat `epg` table.
     */
    suspend fun liveEpg(pid: String): Map<Long, List<Programme>> = withContext(Dispatchers.IO) {
        val out = HashMap<Long, MutableList<Programme>>()
        // ORDER BY start makes each per-channel list come out sorted by start, because rows are
        // appended in cursor order.
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, start, stop, title FROM epg WHERE playlist_id=? ORDER BY start",
            arrayOf(pid)
        ).use { c ->
            while (c.moveToNext()) {
                // One map entry is created per stream_id seen in epg. Channels with no rows have
                // no key here.
                val sid = c.getLong(0)
                out.getOrPut(sid, ::ArrayList).add(
                    // apply the user's guide time-shift while building
                    Programme(
                        title = c.getString(3) ?: "",
                        description = "",
                        startMs = c.getLong(1) + Graph.epgOffsetMs,
                        endMs = c.getLong(2) + Graph.epgOffsetMs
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
            // A channel with no programmes in the window gets no key in this map.
            val out = HashMap<Long, MutableList<Programme>>()
            // The window is taken from the wall clock on the raw stored times, while the offset is
            // added only to the returned start and end values.
            val nowMs = System.currentTimeMillis()
            // The window keeps any programme that overlaps [lo, hi]: stop > lo and start < hi. A
            // show that began before lo but is still running is therefore included.
            val lo = nowMs - Graph.GUIDE_WINDOW_BACK_MS
            val hi = nowMs + Graph.GUIDE_WINDOW_FWD_MS
            val db = helper.readableDatabase
            // 500 ids plus the playlist id and the two window bounds make 503 bound parameters per
            // query, which stays under the 999 limit. distinct() keeps a repeated id from using
            // two slots and from matching its rows twice.
            for (batch in streamIds.distinct().chunked(500)) {
                val ph = batch.joinToString(",") { "?" }
                db.rawQuery(
                    "SELECT stream_id, start, stop, title FROM epg " +
                        "WHERE playlist_id=? AND stream_id IN ($ph) " +
                        "AND stop > ? AND start < ? ORDER BY start",
                    arrayOf(pid) + batch.map { it.toString() }.toTypedArray() + arrayOf(lo.toString(), hi.toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        // Rows arrive ordered by start within each batch. Every id appears in only
                        // one batch, so each channel's list stays sorted by start.
                        out.getOrPut(c.getLong(0), ::ArrayList).add(
                            Programme(
                                title = c.getString(3) ?: "",
                                description = "",
                                startMs = c.getLong(1) + Graph.epgOffsetMs,
                                endMs = c.getLong(2) + Graph.epgOffsetMs
                            )
                        )
                    }
                }
            }
            out
        }

}
