package com.ixtato.player.data

import android.content.ContentValues
import android.content.Context
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local SQLite cache for downloaded playlists.
 *
 * All methods are suspend functions that run their database work on the IO dispatcher.
 */
class LocalDb(ctx: Context) {

    internal val helper = DbHelper(ctx)

    /**
     * An empty list still deletes the playlist's existing rows, which leaves that part of the
     * cache empty.
     */
    suspend fun replaceVod(pid: String, cats: List<Category>, streams: List<VodStream>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            // Deleting and inserting run in one transaction. A failed insert rolls back the
            // deletes as well, and the old cache stays intact.
            db.beginTransaction()
            try {
                // Only rows of type 'vod' are deleted here. Series categories of the same playlist
                // survive, because both kinds share the categories table.
                db.delete("categories", "playlist_id=? AND type='vod'", arrayOf(pid))
                db.delete("vod", "playlist_id=?", arrayOf(pid))
                // The list index goes into sort, so a later read can restore the server's order.
                // The first category gets 0.
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", "vod"); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                streams.forEachIndexed { i, s ->
                    db.insert("vod", null, ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("stream_id", s.streamId); put("name", s.name); put("icon", s.icon)
                        put("ext", s.ext); put("sort", i); put("is_adult", s.isAdult)
                        put("url", s.url)
                        put("plot", s.plot)
                        // The year column is written only when the stream has a year, so a null
                        // year leaves the column unset.
                        s.year?.let { put("year", it) }
                        put("rating", s.rating)
                        put("genre", s.genre)
                        put("vg", s.vg)
                        put("lg", s.lg)
                        put("vq", s.vq)
                        put("vp", s.vp)
                        put("vr", s.vr)
                    })
                }
                // Without this call, endTransaction rolls everything back. It must stay the last
                // step inside try.
                db.setTransactionSuccessful()
            } finally {
                // This always runs, even on an exception, so the transaction is never left open on
                // the shared connection.
                db.endTransaction()
            }
        }
    }

    suspend fun replaceSeries(pid: String, cats: List<Category>, items: List<SeriesItem>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // Only rows of type 'series' are deleted, which leaves the VOD categories of this
                // playlist untouched.
                db.delete("categories", "playlist_id=? AND type='series'", arrayOf(pid))
                db.delete("series", "playlist_id=?", arrayOf(pid))
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", "series"); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                items.forEachIndexed { i, s ->
                    db.insert("series", null, ContentValues().apply {
                        put("playlist_id", pid); put("cat_id", s.categoryId)
                        put("series_id", s.seriesId); put("name", s.name); put("cover", s.cover)
                        put("sort", i)
                        put("plot", s.plot)
                        // Only the first four characters of releaseDate are kept as the year, so
                        // "2019-05-01" stores 2019. A null date, or a prefix that is not a number,
                        // leaves year unset.
                        s.releaseDate?.take(4)?.toIntOrNull()?.let { put("year", it) }
                        put("rating", s.rating)
                        put("genre", s.genre)
                        put("vg", s.vg)
                        put("lg", s.lg)
                        put("vq", s.vq)
                        put("vp", s.vp)
                        put("vr", s.vr)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** Replaces the cached VOD entries of a single category. */
    suspend fun replaceVodCat(pid: String, catId: String, items: List<VodStream>) {
        withContext(Dispatchers.IO, LocalDbReplaceVodCatClosure2(catId, this, pid, items))
    }

    /** Replaces the cached series entries of a single category. */
    suspend fun replaceSeriesCat(pid: String, catId: String, items: List<SeriesItem>) {
        withContext(Dispatchers.IO, LocalDbReplaceSeriesCatClosure2(catId, this, pid, items))
    }

    suspend fun hasVodCat(pid: String, catId: String): Boolean =
        withContext(Dispatchers.IO, LocalDbHasVodCatClosure2(catId, this, pid))

    suspend fun hasSeriesCat(pid: String, catId: String): Boolean =
        withContext(Dispatchers.IO, LocalDbHasSeriesCatClosure2(catId, this, pid))

    /**
     * The type argument picks which category kind is replaced. Item tables are not touched, so
     * stored items keep the cat_id values they already had.
     */
    suspend fun replaceCategories(pid: String, type: String, cats: List<Category>) {
        withContext(Dispatchers.IO) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("categories", "playlist_id=? AND type=?", arrayOf(pid, type))
                cats.forEachIndexed { i, c ->
                    db.insert("categories", null, ContentValues().apply {
                        put("playlist_id", pid); put("type", type); put("cat_id", c.id)
                        put("name", c.name); put("sort", i)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

}
