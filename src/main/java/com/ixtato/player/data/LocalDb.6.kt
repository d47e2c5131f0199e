package com.ixtato.player.data

import android.database.sqlite.SQLiteOpenHelper
import com.ixtato.player.core.net.SeriesItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

class LocalDb {
    private val helper: SQLiteOpenHelper

    // A source can cycle several exact copies through one portal series identity. Library identity remains the
    // portal vg, but each family chooses the best complete copy instead of displaying different physical files.
    suspend fun bestCopiesSeries(pid: String, rows: List<SeriesItem>): List<SeriesItem> {
        // Only rows with a non-blank vg take part; if none do, the input list is returned
        // unchanged and no query runs.
        val works = rows.mapNotNull { item -> item.vg?.takeIf(String::isNotBlank) }.distinct()
        if (works.isEmpty()) return rows
        val hidden = hiddenCategories(pid, "series")
        val copies = HashMap<String, MutableList<SeriesItem>>()
        // Chunks of 400 keep each IN list, plus the playlist id, under SQLite's bound-parameter
        // limit.
        works.chunked(400).forEach { chunk ->
            helper.readableDatabase.rawQuery("""
                SELECT series_id, name, cover, cat_id, plot, year, rating, genre, vg, lg, vq, vp, vr
                FROM series WHERE playlist_id=? AND vg IN (${chunk.joinToString(",") { "?" }})
                ORDER BY sort
            """.trimIndent(), arrayOf(pid, *chunk.toTypedArray())).use { c ->
                while (c.moveToNext()) {
                    val item = seriesRow(c)
                    // Rows with a null vg cannot join a family and are skipped.
                    val key = item.vg ?: continue
                    // Rows in hidden series categories are never offered as candidate copies, so a
                    // swap cannot surface a hidden entry.
                    if (item.categoryId !in hidden) copies.getOrPut(key) { mutableListOf() }.add(item)
                }
            }
        }
        return Versions.swapToBest(rows, copies, ::seriesKey, ::seriesScore, ::seriesName, ::seriesRank)
    }

    /** Full tag map for a single stream, from the stream_tags side table; empty when it is missing or unreadable. */
    fun streamTags(id: Long): Map<String, String> {
        // Any failure, including a malformed JSON blob, yields an empty map instead of an
        // exception.
        return try {
            helper.readableDatabase.rawQuery(
                "SELECT tags FROM stream_tags WHERE stream_id=? LIMIT 1", arrayOf(id.toString())
            ).use { c -> if (c.moveToFirst()) StreamTagStore.parse(org.json.JSONObject(c.getString(0))) else emptyMap() }
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * Returns 0 when the playlist has no sync_meta row, which reads as never synced.
     */
    fun lastSync(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT synced_at FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }
    fun hasChannels(pid: String): Boolean =
        helper.readableDatabase.rawQuery("SELECT 1 FROM channels WHERE playlist_id=? LIMIT 1", arrayOf(pid)).use { c -> c.moveToFirst() }

    /** The catalog version stored for the playlist, read straight from sync_meta. */
    fun catalogVersion(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT catalog_version FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /**
     * Like catalogVersion, 0 stands for a missing sync_meta row.
     */
    fun entitlementVersion(pid: String): Long =
        helper.readableDatabase.rawQuery("SELECT entitlement_version FROM sync_meta WHERE playlist_id=?", arrayOf(pid)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    // ---- epg (per-channel) ----
    suspend fun liveEpgFor(pid: String, streamId: Long): List<Programme> = withContext(Dispatchers.IO) {
        val out = ArrayList<Programme>()
        // Example: at now = 10:00 the floor is 08:00, so a programme that stopped at 08:30 is
        // still returned.
        val floor = Graph.nowMs() - 2 * 3600_000L  // skip rows that ended more than 2h ago
        helper.readableDatabase.rawQuery("SELECT start, stop, title FROM epg WHERE playlist_id=? AND stream_id=? AND stop>=? ORDER BY start LIMIT 40",
            arrayOf(pid, streamId.toString(), floor.toString())).use { c ->
            while (c.moveToNext()) out.add(Programme(c.getString(2) ?: "", "", c.getLong(0) + Graph.epgOffsetMs, c.getLong(1) + Graph.epgOffsetMs))
        }
        out
    }
    /** The channel's stored EPG, up to 400 programmes. Unlike [liveEpgFor] it is not limited to a near window. */
    suspend fun channelEpgAll(pid: String, streamId: Long): List<Programme> = withContext(Dispatchers.IO) {
        val out = ArrayList<Programme>()
        helper.readableDatabase.rawQuery("SELECT start, stop, title FROM epg WHERE playlist_id=? AND stream_id=? ORDER BY start LIMIT 400",
            arrayOf(pid, streamId.toString())).use { c ->
            while (c.moveToNext()) out.add(Programme(c.getString(2) ?: "", "", c.getLong(0) + Graph.epgOffsetMs, c.getLong(1) + Graph.epgOffsetMs))
        }
        out
    }
    /** Whether a cached programme of the channel ends at or after [untilMs]. */
    suspend fun hasFreshEpg(pid: String, streamId: Long, untilMs: Long): Boolean = withContext(Dispatchers.IO) {
        // Stored start and stop are in server time and the offset is added on read, so the offset
        // is subtracted here to compare in the same clock.
        val serverMs = untilMs - Graph.epgOffsetMs
        helper.readableDatabase.rawQuery("SELECT 1 FROM epg WHERE playlist_id=? AND stream_id=? AND stop>=? LIMIT 1",
            arrayOf(pid, streamId.toString(), serverMs.toString())).use { c -> c.moveToNext() }
    }

    // Stores one channel's fetched programmes on the IO dispatcher.
    suspend fun upsertEpgFor(pid: String, streamId: Long, programmes: List<Programme>) {
        withContext(Dispatchers.IO, LocalDbUpsertEpgForClosure2(programmes, this, pid, streamId))
    }

    // Merges a background EPG fetch into the cache on the IO dispatcher.
    suspend fun mergeFreshEpg(pid: String, fresh: Map<Long, List<Programme>>) {
        withContext(Dispatchers.IO, LocalDbMergeFreshEpgClosure2(fresh, this, pid))
    }

}
