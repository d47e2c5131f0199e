/*
 * Rewrites the stored series rows of one playlist category from a supplied list. invoke deletes
 * the category's rows and inserts one row per item in list order, all inside one transaction on
 * the writable database. The transaction is marked successful only after the last insert, so a
 * throw leaves the old rows in place.
 */
package com.ixtato.player.data

import android.content.ContentValues

import com.ixtato.player.core.net.SeriesItem

import kotlinx.coroutines.CoroutineScope

/** Заменить список ОДНОЙ категории сериалов целиком (DELETE cat + INSERT). */
internal class LocalDbReplaceSeriesCategory(
    private val catId: String,
    private val localDb: LocalDb,
    private val pid: String,
    private val items: List<SeriesItem>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Merged categories are skipped and are never rewritten here.
        if (LocalDb.isMerged(catId)) return
        val db = localDb.helper.writableDatabase
        db.beginTransaction(); try {
            // The delete and the inserts share one transaction, so readers never see a half-empty
            // category.
            db.delete("series", "playlist_id=? AND cat_id=?", arrayOf(pid, catId))
            // An empty items list still runs the delete, which leaves the category with no rows.
            items.forEachIndexed { i, s -> db.insert("series", null, ContentValues().apply {
                put("playlist_id", pid); put("cat_id", catId)
                // sort is the position in items, keeping the supplied order when read back.
                put("series_id", s.seriesId); put("name", s.name); put("cover", s.cover); put("sort", i)
                put("plot", s.plot)
                // A missing or non-numeric date leaves year unset rather than failing.
                s.releaseDate?.take(4)?.toIntOrNull()?.let { put("year", it) }   // год — первые 4 символа даты выхода
                put("rating", s.rating); put("genre", s.genre); put("vg", s.vg); put("lg", s.lg)
                put("vq", s.vq); put("vp", s.vp); put("vr", s.vr)
            }) }
            // Reached only when every insert has returned; endTransaction in the finally block
            // then commits, and otherwise it rolls back.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
