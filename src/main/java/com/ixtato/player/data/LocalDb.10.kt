package com.ixtato.player.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDb(ctx: Context) {

    private val helper = DbHelper(ctx)

    /**
     * Returns a map from stream id to category id for channels whose tvg_id starts with "aed.". A
     * null category becomes "".
     */
    suspend fun eventStreams(pid: String): Map<Long, String> = withContext(Dispatchers.IO) {
        val out = HashMap<Long, String>()
        helper.readableDatabase.rawQuery(
            "SELECT stream_id, cat_id FROM channels WHERE playlist_id=? AND tvg_id LIKE 'aed.%'",
            arrayOf(pid),
        ).use { while (it.moveToNext()) out[it.getLong(0)] = it.getString(1) ?: "" }
        out
    }

    suspend fun refreshCategory(pid: String, catId: String, streams: List<LiveStream>): Set<Long> = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        val affected = mutableSetOf<Long>()
        db.beginTransaction()
        try {
            val current = HashMap<Long, ChannelRow>(256)
            db.rawQuery(
                "SELECT stream_id, cat_id, name, icon, num, quality, fps, tv_archive, archive_days, sort, is_adult, " +
                    "audio_channels FROM channels WHERE playlist_id=? AND cat_id=?",
                arrayOf(pid, catId),
            ).use {
                while (it.moveToNext()) current[it.getLong(0)] = ChannelRow(
                    it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3), it.getInt(4),
                    it.getString(5) ?: "", it.getDouble(6), it.getInt(7), it.getInt(8), it.getInt(9),
                    it.getInt(10), it.getInt(11),
                )
            }
            val elsewhere = HashMap<Long, Pair<String, String?>>()
            if (streams.isNotEmpty()) {
                // Stream ids are numbers, so they are joined into the IN list directly. The query
                // is skipped for an empty list because IN () is not valid SQL.
                val ids = streams.joinToString(",") { it.streamId.toString() }
                db.rawQuery(
                    "SELECT stream_id, name, icon FROM channels WHERE playlist_id=? AND cat_id<>? AND stream_id IN ($ids)",
                    arrayOf(pid, catId),
                ).use { while (it.moveToNext()) elsewhere[it.getLong(0)] = (it.getString(1) ?: "") to it.getString(2) }
            }
            // The category's existing sort slots are reused in order; streams beyond them go after the last slot,
            // or after the playlist's highest sort when the category is new.
            val slots = current.values.map { it.sort }.sorted()
            // This value is only read when the category has no rows yet; otherwise the last
            // existing slot is the base.
            val nextSlot = if (slots.isNotEmpty()) 0 else
                db.rawQuery("SELECT COALESCE(MAX(sort), -1) + 1 FROM channels WHERE playlist_id=?", arrayOf(pid))
                    .use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val seen = HashSet<Long>(streams.size)
            streams.forEachIndexed { i, s ->
                seen.add(s.streamId)
                // Example: with slots [3, 5, 9] and five streams, the first three get 3, 5 and 9;
                // a fourth stream already in the category keeps its old sort, otherwise it gets 9
                // + 3 = 12, and a fifth gets 13. In a new category whose playlist's highest sort
                // is 40, stream i gets 41 + i.
                val sort = if (i < slots.size) slots[i] else
                    current[s.streamId]?.sort ?: ((slots.lastOrNull() ?: nextSlot) + i)
                val cur = current[s.streamId]
                val row = ChannelRow(catId, s.name, s.icon, s.num, s.quality, s.fps, s.tvArchive, s.tvArchiveDuration, sort, s.isAdult, s.audioChannels)
                // The old name and icon come from this category's row or from the row in another
                // category. A stream with neither counts as changed.
                val before = cur?.let { it.name to it.icon } ?: elsewhere[s.streamId]
                if (before == null || before.first != s.name || before.second != s.icon) affected.add(s.streamId)
                when {
                    // A stream is inserted only when it is absent from the whole playlist. A
                    // stream found under another category takes the update branch, which moves it
                    // here by rewriting cat_id.
                    cur == null && s.streamId !in elsewhere -> {
                        db.insertWithOnConflict("channels", null, ContentValues().apply {
                            put("playlist_id", pid); put("cat_id", catId); put("stream_id", s.streamId)
                            put("name", s.name); put("icon", s.icon); put("num", s.num)
                            put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                            put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                            put("sort", sort); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult); put("url", s.url)
                        }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    // Rows whose stored values already equal the new ChannelRow are not written.
                    cur == null || cur != row -> db.update("channels", ContentValues().apply {
                        put("cat_id", catId); put("name", s.name); put("icon", s.icon); put("num", s.num)
                        put("quality", s.quality); put("fps", s.fps); put("audio_channels", s.audioChannels)
                        put("tv_archive", s.tvArchive); put("archive_days", s.tvArchiveDuration)
                        put("sort", sort); put("tvg_id", s.epgChannelId); put("is_adult", s.isAdult); put("url", s.url)
                    }, "playlist_id=? AND stream_id=?", arrayOf(pid, s.streamId.toString()))
                }
            }
            // An empty stream list marks every row of the category as stale and removes it.
            val stale = current.keys.filterNot(seen::contains)
            for (id in stale) db.delete("channels", "playlist_id=? AND stream_id=?", arrayOf(pid, id.toString()))
            // Guide data is dropped for channels that were renamed, got a new icon, or were removed.
            for (id in affected + stale) db.delete("epg", "playlist_id=? AND stream_id=?", arrayOf(pid, id.toString()))
            // Inserts, moves, deletes and guide removal commit together or not at all.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Removed ids are not part of the returned set.
        affected
    }

}
