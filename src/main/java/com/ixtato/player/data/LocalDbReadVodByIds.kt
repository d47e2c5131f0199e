/*
 * Reads the films of one playlist whose stream ids appear in the given collection and returns them
 * as a map from stream id to film. The single invoke cleans the id list, builds one IN query with
 * a placeholder per id, and maps each row to a VodStream whose version fields come from
 * withVersion starting at column 7.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.CoroutineScope

/** Looks up the films with the given positive ids (at most 500), keyed by stream id. */
internal class LocalDbReadVodByIds(
    private val ids: Collection<Long>,
    private val owner: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Map<Long, VodStream> {
    override suspend fun invoke(scope: CoroutineScope): Map<Long, VodStream> {
        // Ids of zero or below are dropped and duplicates removed; the cap of 500 keeps the
        // placeholder count in one query bounded.
        val clean = ids.filter { it > 0 }.distinct().take(500)
        // An empty list after cleaning returns before any database access.
        if (clean.isEmpty()) return emptyMap()
        val out = HashMap<Long, VodStream>()
        // Three ids give "?,?,?", bound after the playlist id in the same order.
        val marks = clean.joinToString(",") { "?" }
        owner.helper.readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr FROM vod WHERE playlist_id=? AND stream_id IN ($marks)",
            arrayOf(pid) + clean.map { it.toString() }).use { c -> while (c.moveToNext()) out[c.getLong(0)] = VodStream(name = c.getString(1) ?: "", streamId = c.getLong(0), icon = c.getString(2), ext = c.getString(3) ?: "mp4", categoryId = c.getString(4) ?: "", isAdult = c.getInt(5), url = c.getString(6) ?: "").withVersion(c, 7) }
        return out
    }
}
