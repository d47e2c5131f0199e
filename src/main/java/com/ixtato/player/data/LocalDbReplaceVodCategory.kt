/*
 * Rewrites the stored film rows of one playlist category from a supplied list. invoke deletes
 * every vod row of that playlist and category and inserts one row per item inside a transaction,
 * so the category goes from its old rows to the new ones in one step.
 */
package com.ixtato.player.data

import android.content.ContentValues
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that swaps one category's VOD rows for the given list inside a single
 * transaction.
 */
internal class LocalDbReplaceVodCategory(
    private val catId: String,
    private val localDb: LocalDb,
    private val pid: String,
    private val items: List<VodStream>,
) : suspend (CoroutineScope) -> Unit {

    // Replaces all stored VOD rows of one category with the given list, keeping list order in "sort".
    override suspend fun invoke(scope: CoroutineScope) {
        // Merged categories are skipped entirely, so their stored rows stay untouched.
        if (LocalDb.isMerged(catId)) return
        val db = localDb.helper.writableDatabase
        db.beginTransaction()
        try {
            // Delete and inserts share one transaction: if any step throws, endTransaction rolls
            // back and the old rows remain.
            db.delete("vod", "playlist_id=? AND cat_id=?", arrayOf(pid, catId))
            // An empty items list still deletes the category's rows and inserts nothing. The head
            // and by-id readers select stream_id, name, icon, ext, cat_id, is_adult, url and the
            // version columns written here.
            items.forEachIndexed { i, s ->
                db.insert("vod", null, ContentValues().apply {
                    put("playlist_id", pid)
                    put("cat_id", catId)
                    put("stream_id", s.streamId)
                    put("name", s.name)
                    put("icon", s.icon)
                    put("ext", s.ext)
                    // sort is the item's index, and LocalDbReadVodCategoryHead orders by it, so
                    // the read order follows the supplied list.
                    put("sort", i)
                    put("is_adult", s.isAdult)
                    put("url", s.url)
                    put("plot", s.plot)
                    // A null year leaves the column out, so the row gets the column default.
                    if (s.year != null) put("year", s.year)
                    put("rating", s.rating)
                    put("genre", s.genre)
                    put("vg", s.vg)
                    put("lg", s.lg)
                    put("vq", s.vq)
                    put("vp", s.vp)
                    put("vr", s.vr)
                })
            }
            // Only reached when every insert ran without throwing; otherwise the transaction is
            // rolled back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
