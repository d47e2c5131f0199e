/*
 * Answers whether a vod category of one playlist holds any row, using a single existence query
 * that idx_vod (playlist_id, cat_id, sort) can serve; merged category ids short-circuit to true.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class LocalDbHasVodInCategory(
    private val catId: String,
    private val receiver: LocalDb,
    private val pid: String,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * invoke does not switch dispatcher, so the database read runs wherever it is called.
     */
    override suspend fun invoke(p1: CoroutineScope): Boolean {
        // Merged category ids count as present without querying.
        if (LocalDb.isMerged(catId)) return true
        // True when at least one vod row exists for this playlist and category.
        return receiver.helper.readableDatabase.rawQuery(
            "SELECT 1 FROM vod WHERE playlist_id=? AND cat_id=? LIMIT 1", arrayOf(pid, catId)
        ).use { it.moveToFirst() }
    }
}
