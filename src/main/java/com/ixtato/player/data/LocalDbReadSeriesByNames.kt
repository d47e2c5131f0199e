/*
 * Finds one playlist's series tiles whose stored name matches one of the given names, ignoring
 * case, with the version fields applied by withVersion. The result maps each lowercased stored
 * name to its SeriesItem, so any lookup must lowercase its key the same way.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SeriesItem
import kotlinx.coroutines.CoroutineScope

/** Название+постер по точному имени (без учёта регистра). */
internal class LocalDbReadSeriesByNames(
    private val names: Collection<String>,
    private val localDb: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Map<String, SeriesItem> {

    /**
     * For example, names [" Lost ", "lost", " "] reduce to ["Lost"]: trimming leaves Lost, lost
     * and a blank; the blank is dropped, and lost duplicates Lost when case is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, SeriesItem> {
        // Names are trimmed, blanks dropped, case-insensitive duplicates removed and capped at 300
        // before binding.
        val list = names.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }.take(300)
        // Input that is empty after cleaning returns before any query.
        if (list.isEmpty()) return emptyMap()
        val out = HashMap<String, SeriesItem>()
        val ph = list.joinToString(",") { "?" }
        localDb.helper.readableDatabase.rawQuery(
            "SELECT series_id, name, cover, cat_id, vg, lg, vq, vp, vr FROM series " +
                "WHERE playlist_id=? AND name COLLATE NOCASE IN ($ph)",
            arrayOf(pid) + list,
        ).use { c ->
            while (c.moveToNext()) {
                val item = SeriesItem(c.getString(1) ?: "", c.getLong(0), c.getString(2), c.getString(3) ?: "")
                    .withVersion(c, 4)
                // Keyed by lowercased stored name; with several case variants the first row read
                // wins.
                out.putIfAbsent(item.name.lowercase(), item)
            }
        }
        // A requested name with no matching row has no key in the result.
        return out
    }
}
