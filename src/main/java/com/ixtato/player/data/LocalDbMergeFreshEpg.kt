/*
 * Merges a fresh EPG batch, keyed by stream id, into one playlist's epg table inside a single
 * write transaction. For each channel with programmes, it deletes stored rows that stop after the
 * shifted start of the batch's earliest programme. It then inserts the new programmes with start
 * and stop shifted back by Graph.epgOffsetMs, the same base that the now-on-air read compares in.
 */
package com.ixtato.player.data

import android.content.ContentValues

import kotlinx.coroutines.CoroutineScope

/** Принять свежий EPG: per канал — заменить строки от начала его нового окна
 *  (старое в БД); неизменённые ниже порога и каналы вне слепка остаются. */
internal class LocalDbMergeFreshEpg(
    private val fresh: Map<Long, List<Programme>>,
    private val localDb: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing to merge when every channel list is empty, so no transaction is opened.
        if (fresh.values.all { it.isEmpty() }) return
        val db = localDb.helper.writableDatabase
        db.beginTransaction(); try {
            for ((sid, progs) in fresh) {
                // An empty list leaves that channel's stored rows untouched.
                if (progs.isEmpty()) continue
                // Example: earliest new start 10000 with offset 2000 gives floor 8000; rows ending
                // after 8000 are replaced and older ones stay.
                val floor = ((progs.minOf { it.startMs }) - Graph.epgOffsetMs).toString()
                // floor is bound as text, but stop is an INTEGER column, so SQLite applies numeric
                // affinity and compares the values as numbers.
                db.delete("epg", "playlist_id=? AND stream_id=? AND stop>?", arrayOf(pid, sid.toString(), floor))
                for (p in progs) db.insert("epg", null, ContentValues().apply {
                    put("playlist_id", pid); put("stream_id", sid)
                    // Inserted times use the same offset as floor, so deletes and inserts share
                    // one time base.
                    put("start", p.startMs - Graph.epgOffsetMs); put("stop", p.stopMs - Graph.epgOffsetMs)
                    put("title", p.title)
                })
            }
            // All channels commit together; any exception rolls back every delete and insert.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
