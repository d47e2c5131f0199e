package com.ixtato.player.data

import android.content.ContentValues
import android.content.Context
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.LiveStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb internal constructor(ctx: Context) {

    private val helper = LocalDbHelper(ctx.applicationContext)

    /**
     * Clears and rewrites the EPG of one playlist atomically; an empty map leaves that playlist
     * with no EPG.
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
     * Drops programmes whose stop lies before the cutoff; olderThanMs must be in milliseconds to
     * match the stored times.
     */
    suspend fun pruneEpg(pid: String, olderThanMs: Long): Unit = withContext(Dispatchers.IO) {
        helper.writableDatabase.delete("epg", "playlist_id=? AND stop<?", arrayOf(pid, olderThanMs.toString()))
        Unit
    }

    /**
     * Replaces every live category, channel and EPG row of one playlist in a single transaction,
     * so readers see either the old set or the new one and a failure leaves the old data in place.
     */
    suspend fun replaceLive(pid: String, cats: List<Category>, streams: List<LiveStream>, epgRaw: Map<String, List<EpgItem>>) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("categories", "playlist_id=? AND type='live'", arrayOf(pid))
            db.delete("channels", "playlist_id=?", arrayOf(pid))
            db.delete("epg", "playlist_id=?", arrayOf(pid))
            // The list index is stored as sort, so the server's order is kept; only live
            // categories are removed above, other types of this playlist stay.
            cats.forEachIndexed { i, c -> db.insert("categories", null, ContentValues().apply {
                put("playlist_id", pid); put("type", "live"); put("cat_id", c.id); put("name", c.name); put("sort", i) }) }
            streams.forEachIndexed { i, s -> db.insert("channels", null, ContentValues().apply {
                put("playlist_id", pid); put("cat_id", s.categoryId); put("stream_id", s.streamId); put("name", s.name)
                put("icon", s.icon); put("num", s.num); put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration); put("sort", i); put("tvg_id", s.epgChannelId)
                put("is_adult", s.isAdult)
                put("url", s.url)
            }) }
            // Same EPG rules as replaceEpg: non-numeric stream ids are skipped and seconds become
            // milliseconds, e.g. 1700000000 becomes 1700000000000.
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
     * Groups stream ids by tvg_id, since several channels can share one EPG id; rows with a null
     * or empty tvg_id are left out, so the non-null assertion holds.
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

}
