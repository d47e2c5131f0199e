/*
 * Fetches one playlist's series tiles by series id in a single bound query. Each SeriesItem is
 * built from name, id, cover and category, and withVersion then applies the version fields. Ids
 * with no matching row are absent from the result map.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SeriesItem
import kotlinx.coroutines.CoroutineScope

/** Название+постер по ID сериала. */
internal class LocalDbReadSeriesByIds(
    private val ids: Collection<Long>,
    private val localDb: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Map<Long, SeriesItem> {

    /**
     * invoke does not switch dispatcher, so the database read runs wherever it is called.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Long, SeriesItem> {
        // Non-positive ids are dropped, duplicates removed, and at most 500 kept to bound the IN
        // list and bind-argument count.
        val list = ids.filter { it > 0L }.distinct().take(500)
        // Empty or all-invalid input returns before any query, so no empty IN list is built.
        if (list.isEmpty()) return emptyMap()
        val out = HashMap<Long, SeriesItem>()
        // One "?" per id, e.g. three ids give "?,?,?"; values are bound, never spliced into SQL.
        val ph = list.joinToString(",") { "?" }
        localDb.helper.readableDatabase.rawQuery(
            "SELECT series_id, name, cover, cat_id, vg, lg, vq, vp, vr FROM series " +
                "WHERE playlist_id=? AND series_id IN ($ph)",
            arrayOf(pid) + list.map { it.toString() },
        ).use { c ->
            while (c.moveToNext()) {
                // Columns 4 onward carry vg, lg, vq, vp, vr for withVersion; a repeated series_id
                // keeps the last row read.
                out[c.getLong(0)] = SeriesItem(c.getString(1) ?: "", c.getLong(0), c.getString(2), c.getString(3) ?: "")
                    .withVersion(c, 4)
            }
        }
        // Map order follows the HashMap, not the order of the requested ids.
        return out
    }
}
