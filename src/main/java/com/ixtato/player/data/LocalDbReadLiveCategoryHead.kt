/*
 * Reads the first page of live channels for one category, or for the whole playlist, using two
 * queries that share one WHERE clause and one argument array. A COUNT gives the total, and a
 * capped SELECT ordered by sort gives the rows. The adult filter applies to both, so the total and
 * the list always describe the same set of channels.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream

import kotlinx.coroutines.CoroutineScope

/** Первая «страница» категории: COUNT(*) + первые [cap] строк. */
internal class LocalDbReadLiveCategoryHead(
    private val categoryId: String?,
    private val hideAdult: Boolean,
    private val localDb: LocalDb,
    private val cap: Int,
    private val pid: String,
) : suspend (CoroutineScope) -> Pair<ArrayList<LiveStream>, Int> {
    /**
     * Returns the first cap rows plus the full match count, so total can exceed list size; a null
     * categoryId counts and lists the whole playlist.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<ArrayList<LiveStream>, Int> {
        // The leading space lets the clause be appended straight after the table name.
        val where = StringBuilder(""" WHERE playlist_id=?""")
        val args = ArrayList<String>().apply { add(pid) }
        // The WHERE text and args grow together, so placeholders and values stay in the same order
        // for both queries.
        if (categoryId != null) { where.append(""" AND cat_id=?"""); args.add(categoryId) }
        // NULL is_adult rows stay visible, since a plain is_adult<>1 would drop them.
        if (hideAdult) where.append(""" AND (is_adult IS NULL OR is_adult<>1)""")
        val arr = args.toTypedArray()
        val db = localDb.helper.readableDatabase
        // An empty result set yields a total of 0 rather than throwing.
        val total = db.rawQuery("SELECT COUNT(*) FROM channels$where", arr).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // For example, cap 50 with 120 matching channels returns 50 rows and a total of 120. The
        // first four LiveStream arguments are positional: num, name, streamId, icon.
        val list = ArrayList<LiveStream>()
        // cap is spliced in as text, so it should be a non-negative number; the column order here
        // must match the cursor indexes below.
        db.rawQuery("SELECT stream_id, name, icon, num, quality, fps, tv_archive, archive_days, cat_id, is_adult, url, audio_channels FROM channels$where ORDER BY sort LIMIT $cap", arr).use { c ->
            while (c.moveToNext()) list.add(LiveStream(
                c.getInt(3),
                c.getString(1) ?: "",
                c.getLong(0),
                c.getString(2),
                categoryId = c.getString(8) ?: "",
                tvArchive = c.getInt(6),
                tvArchiveDuration = c.getInt(7),
                quality = c.getString(4) ?: "",
                fps = c.getDouble(5),
                isAdult = c.getInt(9),
                url = c.getString(10) ?: "",
                audioChannels = c.getInt(11),
            ))
        }
        // The list is at most cap long and is empty when cap is 0, while total still counts every
        // match.
        return list to total
    }
}
