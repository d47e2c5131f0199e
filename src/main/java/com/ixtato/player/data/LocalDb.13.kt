package com.ixtato.player.data

import android.content.Context
import android.database.sqlite.SQLiteStatement
import com.ixtato.player.core.Diag
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalDb(ctx: Context) {

    internal val helper = LocalDbHelper(ctx)

    /**
     * Returns true only when every line has been applied and the transaction committed. On any
     * failure it returns false and the playlist's previous rows stay as they were.
     */
    suspend fun importBundle(pid: String, body: InputStream): Boolean = withContext(Dispatchers.IO) {
        // Вся заливка плейлиста — одна транзакция; statement'ы закрываются в finally.
        val db = helper.writableDatabase
        db.beginTransaction()
        var catIns: SQLiteStatement? = null
        var chIns: SQLiteStatement? = null
        var vIns: SQLiteStatement? = null
        var sIns: SQLiteStatement? = null
        var vUpd: SQLiteStatement? = null
        var sUpd: SQLiteStatement? = null
        var ok = true
        try {
            db.delete("categories", "playlist_id=?", arrayOf(pid))
            db.delete("channels", "playlist_id=?", arrayOf(pid))
            db.delete("vod", "playlist_id=?", arrayOf(pid))
            db.delete("series", "playlist_id=?", arrayOf(pid))
            // These indexes serve the detail UPDATEs, which look rows up by (playlist_id,
            // stream_id/series_id).
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_pid_sid ON vod(playlist_id, stream_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_pid_sid ON series(playlist_id, series_id)")
            // Атрибуты потоков; ключ — (playlist_id, stream_id).
            db.execSQL("CREATE TABLE IF NOT EXISTS stream_tags(playlist_id TEXT, stream_id INTEGER, tags TEXT, PRIMARY KEY(playlist_id, stream_id))")
            db.delete("stream_tags", "playlist_id=?", arrayOf(pid))
            // Карта объединения категорий: (playlist_id, type, cat_id) → mk/mn.
            db.execSQL("CREATE TABLE IF NOT EXISTS cat_merge(playlist_id TEXT, type TEXT, cat_id TEXT, mk TEXT, mn TEXT, PRIMARY KEY(playlist_id, type, cat_id))")
            db.delete("cat_merge", "playlist_id=?", arrayOf(pid))
            val mIns = db.compileStatement("INSERT OR REPLACE INTO cat_merge(playlist_id,type,cat_id,mk,mn) VALUES(?,?,?,?,?)")
            val tIns = db.compileStatement("INSERT OR REPLACE INTO stream_tags(playlist_id,stream_id,tags) VALUES(?,?,?)")
            val bindTags = fun(sid: Long, tj: org.json.JSONObject?) {
                // Only a non-empty tags object with a positive id is written. Because of INSERT OR
                // REPLACE, a later write for the same id, including a src_id equal to some
                // stream_id, replaces the earlier one.
                if (tj != null && tj.length() > 0 && sid > 0L) {
                    tIns.clearBindings(); tIns.bindString(1, pid); tIns.bindLong(2, sid); tIns.bindString(3, tj.toString()); tIns.executeInsert()
                }
            }

            // The also-assignment lets finally close the statement even if a later compile throws.
            val stCat = db.compileStatement("INSERT INTO categories(playlist_id,type,cat_id,name,sort) VALUES(?,?,?,?,?)").also { catIns = it }
            val stLive = db.compileStatement("INSERT INTO channels(playlist_id,cat_id,stream_id,name,icon,num,quality,fps,tv_archive,archive_days,sort,tvg_id,is_adult,url,audio_channels) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,'',?)").also { chIns = it }
            val stVod = db.compileStatement("INSERT INTO vod(playlist_id,cat_id,stream_id,name,icon,ext,sort,is_adult,url,plot,year,rating,genre,vg,lg,vq,vp,vr) VALUES(?,?,?,?,?,?,?,?,'',NULL,NULL,NULL,NULL,?,?,?,?,?)").also { vIns = it }
            val stSer = db.compileStatement("INSERT INTO series(playlist_id,cat_id,series_id,name,cover,sort,plot,year,rating,genre,vg,lg,vq,vp,vr) VALUES(?,?,?,?,?,?,NULL,NULL,NULL,NULL,?,?,?,?,?)").also { sIns = it }
            val stVodUpd = db.compileStatement("UPDATE vod SET plot=?,year=?,rating=?,genre=? WHERE playlist_id=? AND stream_id=?").also { vUpd = it }
            val stSerUpd = db.compileStatement("UPDATE series SET plot=?,year=?,rating=?,genre=? WHERE playlist_id=? AND series_id=?").also { sUpd = it }

            var rows = 0; var liveN = 0; var vodN = 0; var serN = 0
            // Бандл читается построчно: одна строка — один JSON-объект.
            BufferedReader(InputStreamReader(body, Charsets.UTF_8), 65536).forEachLine { ln ->
                if (ln.length < 8) return@forEachLine
                // A malformed line is skipped and does not abort the import.
                val o = try { org.json.JSONObject(ln) } catch (e: Exception) { return@forEachLine }
                when (o.optString("t")) {
                    "cat" -> {
                        // The category id is read as an int and stored as text, so a missing id
                        // becomes "0". The cat_id columns of items use the same form, which keeps
                        // them joinable.
                        stCat.clearBindings(); stCat.bindString(1, pid); stCat.bindString(2, o.optString("kind")); stCat.bindString(3, o.optInt("id").toString())
                        stCat.bindString(4, o.optString("name")); stCat.bindLong(5, o.optInt("sort").toLong()); stCat.executeInsert()
                        // Непустой mk — категория входит в объединение.
                        val mk = o.optString("mk").trim()
                        if (mk.isNotEmpty()) {
                            mIns.clearBindings(); mIns.bindString(1, pid); mIns.bindString(2, o.optString("kind"))
                            mIns.bindString(3, o.optInt("id").toString()); mIns.bindString(4, mk)
                            mIns.bindString(5, o.optString("mn")); mIns.executeInsert()
                        }
                    }
                    "live" -> { stLive.clearBindings(); stLive.bindString(1, pid); stLive.bindString(2, o.optInt("cat_id").toString()); stLive.bindLong(3, o.optLong("stream_id"))
                        // Both JSON null and an empty string are stored as NULL.
                        stLive.bindString(4, o.optString("name")); if (o.isNull("stream_icon") || o.optString("stream_icon").isEmpty()) stLive.bindNull(5) else stLive.bindString(5, o.optString("stream_icon"))
                        stLive.bindLong(6, o.optInt("num").toLong()); stLive.bindString(7, o.optString("quality")); stLive.bindDouble(8, o.optDouble("fps", 0.0))
                        stLive.bindLong(9, o.optInt("tv_archive").toLong()); stLive.bindLong(10, o.optInt("tv_archive_duration").toLong())
                        // Sort is arrival order within each type, starting at 0, e.g. the third
                        // live line gets 2.
                        stLive.bindLong(11, liveN++.toLong())
                        if (o.isNull("epg_channel_id") || o.optString("epg_channel_id").isEmpty()) stLive.bindNull(12) else stLive.bindString(12, o.optString("epg_channel_id"))
                        stLive.bindLong(13, o.optInt("is_adult").toLong()); stLive.bindLong(14, o.optInt("audio_channels").toLong()); stLive.executeInsert()
                        bindTags(o.optLong("stream_id"), o.optJSONObject("tags"))
                        // Теги каждого исходника пишутся под его src_id.
                        o.optJSONArray("srcs")?.let { srcs ->
                            for (i in 0 until srcs.length()) srcs.optJSONObject(i)?.let {
                                bindTags(it.optLong("src_id"), it.optJSONObject("tags"))
                            }
                        }
                    }
                    "vod" -> { stVod.clearBindings(); stVod.bindString(1, pid); stVod.bindString(2, o.optInt("cat_id").toString()); stVod.bindLong(3, o.optLong("stream_id"))
                        stVod.bindString(4, o.optString("name")); if (o.isNull("stream_icon") || o.optString("stream_icon").isEmpty()) stVod.bindNull(5) else stVod.bindString(5, o.optString("stream_icon"))
                        // A missing extension defaults to "mp4". bindVersion fills placeholders
                        // 9–13.
                        stVod.bindString(6, o.optString("container_extension", "mp4")); stVod.bindLong(7, vodN++.toLong()); stVod.bindLong(8, o.optInt("is_adult").toLong()); bindVersion(stVod, 9, o); stVod.executeInsert()
                        bindTags(o.optLong("stream_id"), o.optJSONObject("tags"))
                    }
                    "series" -> { stSer.clearBindings(); stSer.bindString(1, pid); stSer.bindString(2, o.optInt("cat_id").toString()); stSer.bindLong(3, o.optLong("series_id"))
                        stSer.bindString(4, o.optString("name")); if (o.isNull("icon") || o.optString("icon").isEmpty()) stSer.bindNull(5) else stSer.bindString(5, o.optString("icon"))
                        // bindVersion fills placeholders 7–11.
                        stSer.bindLong(6, serN++.toLong()); bindVersion(stSer, 7, o); stSer.executeInsert() }
                    // Детали поверх уже вставленной строки: UPDATE пишет только
                    // plot/year/rating/genre.
                    "detail" -> {
                        // A detail only updates a row that already exists in this transaction. If
                        // it arrives before its vod/series line, it matches nothing and is
                        // silently lost.
                        val upd = if (o.optString("kind") == "series") stSerUpd else stVodUpd
                        // A JSON null year or rating becomes SQL NULL. A missing plot or genre is
                        // stored as an empty string, not NULL.
                        upd.clearBindings(); upd.bindString(1, o.optString("plot")); if (o.isNull("year")) upd.bindNull(2) else upd.bindLong(2, o.optLong("year")); if (o.isNull("rating")) upd.bindNull(3) else upd.bindString(3, o.optString("rating")); upd.bindString(4, o.optString("genre")); upd.bindString(5, pid); upd.bindLong(6, o.optLong("id")); upd.executeUpdateDelete()
                    }
                    else -> {}
                }
                // This counts every parsed object, including unknown types and details that
                // matched no row, so it can exceed live+vod+series.
                rows++
            }
            tIns.close()
            db.setTransactionSuccessful()
            Diag.d("sync", "importBundle pid=$pid rows=$rows live=$liveN vod=$vodN series=$serN")
        } catch (e: Throwable) {
            // Any Throwable is caught here, so the caller sees false instead of an exception.
            Diag.d("sync", "importBundle FAILED pid=$pid: ${e.message}"); ok = false
        } finally {
            catIns?.close(); chIns?.close(); vIns?.close(); sIns?.close(); vUpd?.close(); sUpd?.close()
            // Without setTransactionSuccessful this rolls everything back, including the deletes
            // above. A failed import therefore never leaves the playlist half-emptied.
            db.endTransaction()
        }
        ok
    }

    private fun bindStrOrNull(st: SQLiteStatement, idx: Int, o: org.json.JSONObject, key: String) {
        // Null and empty values both end up as SQL NULL.
        val v = if (o.isNull(key)) "" else o.optString(key)
        if (v.isEmpty()) st.bindNull(idx) else st.bindString(idx, v)
    }

    // Пять колонок версии подряд начиная с idx: vg, lg, vq, vp, vr.
    private fun bindVersion(st: SQLiteStatement, idx: Int, o: org.json.JSONObject) {
        bindStrOrNull(st, idx, o, "vg")
        bindStrOrNull(st, idx + 1, o, "lg")
        bindStrOrNull(st, idx + 2, o, "vq")
        bindStrOrNull(st, idx + 3, o, "vp")
        // A missing vr is stored as 0, not NULL.
        st.bindLong(idx + 4, o.optInt("vr").toLong())
    }

}
