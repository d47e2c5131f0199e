/*
 * Looks up one playlist's live channels by stream id in a single query and maps each cursor row to
 * a LiveStream keyed by its stream id. Inputs are cleaned and capped before the IN list is built,
 * and use closes the cursor even if mapping throws.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.CoroutineScope

internal class LocalDbReadChannelsByIds(
    private val ids: Collection<Long>,
    private val receiver: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Map<Long, LiveStream> {
    /**
     * p1 is unused, and no dispatcher switch happens, so the query runs wherever invoke is called.
     */
    override suspend fun invoke(p1: CoroutineScope): Map<Long, LiveStream> {
        // Non-positive and repeated ids are dropped and at most 500 are kept, which bounds the
        // number of bind arguments; e.g. [5, 5, 0, 7] becomes [5, 7].
        val wanted = ids.filter { it > 0 }.distinct().take(500)
        // An empty list would yield "IN ()", so it returns early.
        if (wanted.isEmpty()) return emptyMap()
        val out = HashMap<Long, LiveStream>()
        // One bind placeholder per requested id
        val marks = wanted.joinToString(",") { "?" }
        // Bind order is pid first, then the ids in the same order as their placeholders.
        receiver.helper.readableDatabase.rawQuery(
            "SELECT stream_id, name, icon, num, quality, fps, tv_archive, archive_days, " +
                    "cat_id, is_adult, url, audio_channels FROM channels WHERE playlist_id=? AND stream_id IN ($marks)",
            arrayOf(pid) + wanted.map { it.toString() }
        ).use { c ->
            while (c.moveToNext()) {
                // Keyed by stream_id; ids with no matching row are simply absent from the map.
                out[c.getLong(0)] = LiveStream(
                    num = c.getInt(3), name = c.getString(1) ?: "", streamId = c.getLong(0),
                    icon = c.getString(2), categoryId = c.getString(8) ?: "",
                    tvArchive = c.getInt(6), tvArchiveDuration = c.getInt(7),
                    quality = c.getString(4) ?: "", fps = c.getDouble(5),
                    isAdult = c.getInt(9),
                    url = c.getString(10) ?: "",
                    audioChannels = c.getInt(11),
                )
            }
        }
        // Entries come from a HashMap, so their order does not follow the requested ids.
        return out
    }
}
