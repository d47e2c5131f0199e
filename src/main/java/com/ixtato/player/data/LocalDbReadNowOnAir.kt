/*
 * For a batch of stream ids, finds the programme airing now on each channel from the local epg
 * table, along with the earliest time any of them ends, and returns both as an EpgNow. Comparisons
 * use the stored, offset-shifted time base, and the returned end time is shifted back to real
 * time.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

/** Сейчас-в-эфире на пачку stream_id из локального epg.
 *  Сдвиг на epgOffsetMs: начавшаяся & не закончившаяся + ближайший stop. */
internal class LocalDbReadNowOnAir(
    private val ids: Collection<Long>,
    private val localDb: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> EpgNow {
    override suspend fun invoke(scope: CoroutineScope): EpgNow {
        // Non-positive ids are dropped and at most 500 distinct ids are queried, which bounds the
        // number of IN placeholders.
        val clean = ids.filter { it > 0 }.distinct().take(500)
        // An empty batch gives no titles and 0, the same result as nothing on air.
        if (clean.isEmpty()) return EpgNow(emptyMap(), 0L)
        // Stored times are shifted back by epgOffsetMs, so now is shifted the same way before
        // comparing.
        val now = (Graph.nowMs() - Graph.epgOffsetMs).toString()
        // until starts at Long.MAX_VALUE, so the first matching row always lowers it.
        val cur = HashMap<Long, String>(); var until = Long.MAX_VALUE
        localDb.helper.readableDatabase.rawQuery(
            "SELECT stream_id, title, stop FROM epg WHERE playlist_id=? AND stream_id IN (" +
                clean.joinToString(",") { "?" } + ") AND start<=? AND stop>?",
            (arrayOf(pid) + clean.map { it.toString() } + arrayOf(now, now)),
        ).use { c ->
            while (c.moveToNext()) {
                val sid = c.getLong(0)
                // When programmes overlap, only the first row per stream is kept.
                if (cur.containsKey(sid)) continue
                cur[sid] = c.getString(1) ?: ""
                // Only rows kept in cur lower until; the stop of a skipped overlapping row is not
                // considered.
                until = minOf(until, c.getLong(2))
            }
        }
        // until is the earliest stop among current programmes, shifted back to real time; 0 means
        // nothing is on air.
        return EpgNow(cur, if (cur.isEmpty()) 0L else until + Graph.epgOffsetMs)
    }
}
