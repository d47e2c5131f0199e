/*
 * Replaces the stored programme guide rows for one stream of one playlist. invoke deletes that
 * stream's epg rows and inserts one row per programme, with start and stop shifted back by
 * Graph.epgOffsetMs, inside a single transaction.
 */
package com.ixtato.player.data

import android.content.ContentValues
import kotlinx.coroutines.CoroutineScope

/** Replaces the stored EPG rows of one stream with [programmes], shifted by the EPG offset.
 * An empty list leaves the stored rows untouched. */
internal class LocalDbReplaceStreamEpg(
    private val programmes: List<Programme>,
    private val owner: LocalDb,
    private val pid: String,
    private val streamId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returning early keeps the old guide when a fetch comes back empty, rather than wiping
        // it.
        if (programmes.isEmpty()) return
        val db = owner.helper.writableDatabase
        // Delete and inserts share one transaction, so readers never see the stream with no rows
        // or half its rows.
        db.beginTransaction()
        try {
            // The stream id is bound as text, because the where arguments are a string array.
            db.delete("epg", "playlist_id=? AND stream_id=?", arrayOf(pid, streamId.toString()))
            for (p in programmes) db.insert("epg", null, ContentValues().apply {
                put("playlist_id", pid); put("stream_id", streamId)
                // Times are stored minus the offset; an offset of 3600000 turns a start of 7200000
                // into 3600000.
                put("start", p.startMs - Graph.epgOffsetMs); put("stop", p.stopMs - Graph.epgOffsetMs); put("title", p.title)
            })
            // Marked successful only after every insert has run; if one throws, endTransaction
            // rolls back and the old rows stay.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
